package progress.message.zclient;

import java.io.OutputStream;

/**
 * An output stream that encrypts what it writes with an IMessageProtection.
 */
public interface ISecureOutputStream
{
    /**
     * This is the writing counterpart of ISecureInputStream, and it takes the same kind of
     * IMessageProtection.
     */
    public void initSecureOutputStream(OutputStream outs, IMessageProtection prot, byte[] buf);

    public void useDefaultKey();

    public OutputStream getOutputStream();
}
