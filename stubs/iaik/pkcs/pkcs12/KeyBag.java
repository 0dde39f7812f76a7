// Stands for IAIK's PKCS#12 KeyBag: a private key.
package iaik.pkcs.pkcs12;

import java.security.PrivateKey;

public class KeyBag
{
    private final PrivateKey key;

    public KeyBag(PrivateKey key)
    {
        this.key = key;
    }

    public PrivateKey getPrivateKey()
    {
        return key;
    }
}
