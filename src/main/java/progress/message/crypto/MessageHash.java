package progress.message.crypto;

import java.util.HexFormat;

/**
 * A stored hash value.
 */
public abstract class MessageHash
{
    private final byte[] value;

    protected MessageHash(byte[] value)
    {
        this.value = value;
    }

    /**
     * @return the hash value in hexadecimal.
     */
    public String toString()
    {
        return HexFormat.of().formatHex(value);
    }
}
