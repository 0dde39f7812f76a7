/*
 * General exception whose only constructor keeps the default STR004 message.
 */
package progress.message.client;

public class EUnusableConnection extends EGeneralException {

    public EUnusableConnection() {
        super();
    }
}
