/*
 * Records one buffer range to include in a MAC; the bytes are held by reference and not copied.
 */
package progress.message.zclient;

/**
 * A slice of a buffer that goes into a MAC.
 */
public class MacInfo
{
    private final byte[] buffer;
    private final int offset;
    private final int length;

    public MacInfo(byte[] buffer, int offset, int length)
    {
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getBuffer()
    {
        return buffer;
    }

    public int getOffset()
    {
        return offset;
    }

    /**
     * The slice's length counted from offset, not the length of the whole buffer.
     */
    public int getMessageLength()
    {
        return length;
    }
}
