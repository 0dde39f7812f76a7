package progress.message.zclient;

/**
 * Error codes of the client's sender and listener.
 */
public interface IErrorCodes
{
}
