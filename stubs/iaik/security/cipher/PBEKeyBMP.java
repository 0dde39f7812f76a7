// Stands for IAIK's PBEKeyBMP: a password as a javax.crypto PBEKey (PKCS#12 PBE ciphers take the
// password characters, as BMP).
package iaik.security.cipher;

import javax.crypto.interfaces.PBEKey;

public class PBEKeyBMP implements PBEKey
{
    private final String password;

    public PBEKeyBMP(String password)
    {
        this.password = password;
    }

    public char[] getPassword()
    {
        return password.toCharArray();
    }

    public byte[] getSalt()
    {
        return null;
    }

    public int getIterationCount()
    {
        return 0;
    }

    public String getAlgorithm()
    {
        return "PBE";
    }

    public String getFormat()
    {
        return "RAW";
    }

    /**
     * Default charset here, unlike IAIK, whose key encodes as BMP.
     */
    public byte[] getEncoded()
    {
        return password.getBytes();
    }
}
