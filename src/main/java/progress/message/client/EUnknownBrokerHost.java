/*
 * General exception whose only constructor takes the caller's message text.
 */
package progress.message.client;

public class EUnknownBrokerHost extends EGeneralException {

    public EUnknownBrokerHost(String msg) {
        super(msg);
    }
}
