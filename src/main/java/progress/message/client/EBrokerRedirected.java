package progress.message.client;

/**
 * The broker sent the client on to another broker.
 */
public class EBrokerRedirected extends EGeneralException {

    private String newBrokerURL;

    /**
     * The new broker URL is also the exception's message text.
     */
    public EBrokerRedirected(String newBrokerURL) {
        super(newBrokerURL);
        this.newBrokerURL = newBrokerURL;
    }

    public String getNewBrokerURL() {
        return newBrokerURL;
    }
}
