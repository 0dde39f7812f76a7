/*
 * Base for misuse errors; its constructors forward to EGeneralException, with or without an error
 * id.
 */
package progress.message.client;

public class EUsage extends EGeneralException {

    public EUsage(int errorId, String msg) {
        super(errorId, msg);
    }

    public EUsage(String msg) {
        super(msg);
    }

    public EUsage() {
        super();
    }
}
