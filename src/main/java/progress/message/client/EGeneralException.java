package progress.message.client;

/**
 * Root of the client's exceptions. It is unchecked: zclient.Message implements
 * java.io.DataInput and declares these on its read methods.
 */
public class EGeneralException extends RuntimeException {

    /**
     * Stays 0 unless the (errorId, msg) constructor set it.
     */
    private int errorId;

    public EGeneralException(int errorId, String msg) {
        super(msg);
        this.errorId = errorId;
    }

    public EGeneralException(String msg) {
        super(msg);
    }

    public EGeneralException() {
        // With no text given, the message is the string under key STR004.
        this(prAccessor.getString("STR004"));
    }

    public int getErrorId() {
        return errorId;
    }
}
