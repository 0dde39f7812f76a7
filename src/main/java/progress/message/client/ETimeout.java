/*
 * General exception built either with the default message or with the caller's text.
 */
package progress.message.client;

public class ETimeout extends EGeneralException {

    public ETimeout() {
        super();
    }

    public ETimeout(String msg) {
        super(msg);
    }
}
