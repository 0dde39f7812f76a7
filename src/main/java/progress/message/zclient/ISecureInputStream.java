package progress.message.zclient;

import java.io.InputStream;

/**
 * An input stream that decrypts what it reads with an IMessageProtection.
 */
public interface ISecureInputStream
{
    public void initSecureInputStream(InputStream in, IMessageProtection prot, byte[] buf);

    /**
     * setKey switches to the given key, and useDefaultKey switches back to the default.
     */
    public void setKey(byte[] securityKey);

    public void useDefaultKey();

    public void bytesExpected(int bytes_remaining);

    public InputStream getInputStream();
}
