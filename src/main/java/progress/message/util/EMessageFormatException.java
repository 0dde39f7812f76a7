package progress.message.util;

/**
 * A typed stream met a value of a type it can't hold.
 */
public class EMessageFormatException extends Exception {

    /**
     * A checked exception: callers of a typed stream must catch or declare it.
     */
    public EMessageFormatException(String msg) {
	super(msg);
    }
}
