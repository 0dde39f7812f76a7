package progress.message.zclient;

/**
 * The mgram carries no reply tracking number.
 */
public class ENoTrackingNum extends Exception
{
}
