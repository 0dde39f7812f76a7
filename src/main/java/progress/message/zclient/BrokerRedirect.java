/*
 * Holds a broker URL string, set at construction and replaceable later through the setter.
 */
package progress.message.zclient;

class BrokerRedirect {

    private String newBrokerURL;

    BrokerRedirect(String newBrokerURL) {
        this.newBrokerURL = newBrokerURL;
    }

    public String getNewBrokerURL() {
        return newBrokerURL;
    }

    public void setNewBrokerURL(String newBrokerURL) {
        this.newBrokerURL = newBrokerURL;
    }
}
