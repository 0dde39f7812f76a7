package progress.message.crypto;

/**
 * The MD5 message digest (16 bytes).
 */
public final class MD5 extends MessageDigest
{
    public MD5()
    {
        super("MD5");
    }

    public int data_length()
    {
        // MD5 works on 64-byte blocks.
        return 64;
    }
}
