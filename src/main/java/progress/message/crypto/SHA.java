package progress.message.crypto;

/**
 * The SHA-1 message digest (20 bytes).
 */
public final class SHA extends MessageDigest
{
    public SHA()
    {
        super("SHA-1");
    }

    public int data_length()
    {
        // SHA-1 works on 64-byte blocks.
        return 64;
    }
}
