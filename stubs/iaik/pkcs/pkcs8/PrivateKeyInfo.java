// Stands for IAIK's PrivateKeyInfo: a PKCS#8 private key, made a JDK key by getPrivateKey.
package iaik.pkcs.pkcs8;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;

import standin.Jdk;

public class PrivateKeyInfo implements PrivateKey
{
    private final PrivateKey key;

    PrivateKeyInfo(PrivateKey key)
    {
        this.key = key;
    }

    public static PrivateKey getPrivateKey(byte[] pkcs8) throws GeneralSecurityException
    {
        return Jdk.privateKey(pkcs8);
    }

    public String getAlgorithm()
    {
        return key.getAlgorithm();
    }

    public String getFormat()
    {
        return key.getFormat();
    }

    public byte[] getEncoded()
    {
        return key.getEncoded();
    }
}
