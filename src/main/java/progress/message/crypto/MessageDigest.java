package progress.message.crypto;

import java.security.DigestException;
import java.security.NoSuchAlgorithmException;

import progress.message.util.EAssertFailure;

/**
 * A message digest; the hashing itself is done by the JDK's
 * java.security.MessageDigest of the given algorithm.
 */
public abstract class MessageDigest
{
    private final java.security.MessageDigest md;

    protected MessageDigest(String algorithm)
    {
        try
        {
            // The algorithm name must be one the JDK provides, e.g. "MD5" or "SHA-1".
            md = java.security.MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new EAssertFailure(e);
        }
    }

    /**
     * Add data to the digest.
     */
    public void add(byte[] data)
    {
        md.update(data);
    }

    public void add(byte[] data, int offset, int length)
    {
        md.update(data, offset, length);
    }

    /**
     * @return the digest of the data added; the digest is reset.
     */
    public byte[] digest()
    {
        // Resets md, so the next add starts a new digest.
        return md.digest();
    }

    /**
     * Write the digest into buf and reset the digest.
     * @return the number of bytes written.
     */
    public int digest(byte[] buf, int offset, int length)
    {
        try
        {
            return md.digest(buf, offset, length);
        }
        catch (DigestException e)
        {
            throw new EAssertFailure(e);
        }
    }

    /**
     * @return the block size of the algorithm in bytes.
     */
    public abstract int data_length();

    /**
     * @return the length of the digest in bytes.
     */
    public int hash_length()
    {
        return md.getDigestLength();
    }

    /**
     * @return the digest of data, computed with md.
     */
    public static byte[] hash(byte[] data, MessageDigest md)
    {
        // md must hold no pending data, or that data is hashed in too.
        md.add(data);
        return md.digest();
    }

    public static byte[] hash(String data, MessageDigest md)
    {
        // The string is encoded with the platform's default charset.
        return hash(data.getBytes(), md);
    }
}
