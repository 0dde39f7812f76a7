package progress.message.crypto;

public final class HashMD5 extends MessageHash
{
    /**
     * There is no way to validate cryptographically that this object has
     * been correctly created within this constructor.
     *
     * @param value is the hash value you wish to store in this object
     */
    public HashMD5(byte[] value)
    {
        // The length is checked in a static helper because nothing can run before the super call.
        // Only 16-byte values are accepted.
        super(HashMD5.checkDigestLength(value));
    }
	
    /**
     * This constructor creates a MessageHash object from the digest
     * computed by the given MD5 instance.
     */
    public HashMD5(MD5 input)
    {
        // This length is not checked here; the digest comes straight from the MD5 instance.
        super(input.digest());
    }
    private final static byte[] checkDigestLength(byte[] input)
    {
        if (input.length != 16) 
        {
            String msg = prAccessor.getString("STR011");
            Object[] params = { Integer.toString(input.length) };
            msg = java.text.MessageFormat.format(msg, params);
            throw new java.lang.RuntimeException(msg);
        }
        return input;
    }
	
    public String toString()
    {
        // The "MD5:" prefix tells this value apart from a SHA hash in text form.
        StringBuffer result = new StringBuffer("MD5:");
        result.append(super.toString());
	
        return result.toString();
    }
}
