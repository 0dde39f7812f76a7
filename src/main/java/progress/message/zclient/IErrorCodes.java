package progress.message.zclient;

/**
 * Error codes of the client's sender and listener (as reported to connectFailed and
 * brokerConnectionLost).
 */
public interface IErrorCodes
{
    public static final int ERR_INTEGRITY_FAILED = -3;
    public static final int ERR_CONNECTION_DROPPED = -5;
    public static final int ERR_VERSION_MISMATCH = -15;
    public static final int ERR_UNEXPECTED_MGRAM = -19;
    public static final int ERR_MGRAM_FORMAT = -20;
    public static final int ERR_INAUTHENTIC_CLIENT = -25;
    public static final int ERR_INAUTHENTIC_BROKER = -26;
    public static final int ERR_BROKER_REDIRECTED = -34;
}
