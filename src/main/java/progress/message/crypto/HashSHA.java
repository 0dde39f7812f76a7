package progress.message.crypto;

public final class HashSHA extends MessageHash
{
    /**
     * There is no way to validate cryptographically that this object has
     * been correctly created within this constructor.
     *
     * @param value is the hash value you wish to store in this object
     */
    public HashSHA(byte[] value)
    {
        // The length is checked in a static helper because nothing can run before the super call.
        // Only 20-byte values are accepted.
        super(HashSHA.checkDigestLength(value));
    }
	
    /**
     * This constructor creates a MessageHash object from the digest
     * computed by the given SHA instance.
     */
    public HashSHA(SHA input)
    {
        // This length is not checked here; the digest comes straight from the SHA instance.
        super(input.digest());
    }
    private final static byte[] checkDigestLength(byte[] input)
    {
        if (input.length != 20) 
        {
            String msg = prAccessor.getString("STR012");
            Object[] params = { Integer.toString(input.length) };
            msg = java.text.MessageFormat.format(msg, params);
            throw new java.lang.RuntimeException(msg);
        }
        return input;
    }
	
    public String toString()
    {
        // The "SHA:" prefix tells this value apart from an MD5 hash in text form.
        StringBuffer result = new StringBuffer("SHA:");
        result.append(super.toString());
	
        return result.toString();
    }
}
