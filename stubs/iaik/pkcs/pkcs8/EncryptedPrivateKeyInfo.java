// Stands for IAIK's EncryptedPrivateKeyInfo: a password-encrypted PKCS#8 key, the format of
// standin.Jdk (PBEWithSHA1AndDESede whatever algorithm is named).
package iaik.pkcs.pkcs8;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import iaik.asn1.structures.AlgorithmID;
import standin.Jdk;

public class EncryptedPrivateKeyInfo
{
    private PrivateKey key;
    private byte[] der;

    public EncryptedPrivateKeyInfo(byte[] der)
    {
        this.der = der;
    }

    public EncryptedPrivateKeyInfo(PrivateKey key)
    {
        this.key = key;
    }

    public PrivateKeyInfo decrypt(String password) throws GeneralSecurityException, IOException
    {
        return decrypt(password.toCharArray());
    }

    public PrivateKeyInfo decrypt(char[] password) throws GeneralSecurityException, IOException
    {
        return new PrivateKeyInfo(Jdk.decryptKey(der, password));
    }

    /**
     * The algorithm and random are ignored: the key always gets PBEWithSHA1AndDESede with a fresh
     * salt, unlike IAIK, which uses the AlgorithmID given.
     */
    public void encrypt(char[] password, AlgorithmID algorithm, SecureRandom random) throws GeneralSecurityException, IOException
    {
        der = Jdk.encryptKey(key, password);
    }

    public void writeTo(OutputStream out) throws IOException
    {
        out.write(der);
    }
}
