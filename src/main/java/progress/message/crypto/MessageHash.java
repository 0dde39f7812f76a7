package progress.message.crypto;

import progress.message.util.Hex;

/**
 * A stored hash value.
 */
public abstract class MessageHash
{
    private final byte[] value;

    protected MessageHash(byte[] value)
    {
        // The array is kept as given, not copied.
        this.value = value;
    }

    /**
     * @return the hash value in hexadecimal.
     */
    public String toString()
    {
        return Hex.toString(value);
    }
}
