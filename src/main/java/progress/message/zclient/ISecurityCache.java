package progress.message.zclient;

/**
 * Hands out the stream handles of principals serialized into a stream.
 */
public interface ISecurityCache
{
    /**
     * Each call hands out a stream handle for one principal serialized into the stream.
     */
    public int assignStreamHandle();
}
