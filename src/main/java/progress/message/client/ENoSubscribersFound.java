/*
 * General exception whose only constructor takes the message text from its caller.
 */
package progress.message.client;

public class ENoSubscribersFound extends EGeneralException {

    public ENoSubscribersFound(String msg) {
        super(msg);
    }
}
