package progress.message.util;

/**
 * A state the code holds to be impossible. It is an Error, so that the handlers
 * that catch Exception let it through.
 */
public class EAssertFailure extends Error {

    public EAssertFailure(String msg) {
	super(msg);
    }

    /**
     * Keeps the underlying throwable as the cause, so its stack trace prints with this one.
     */
    public EAssertFailure(String msg, Throwable cause) {
	super(msg, cause);
    }

    public EAssertFailure(Throwable cause) {
	super(cause);
    }
}
