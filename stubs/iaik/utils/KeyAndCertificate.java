// Stands for IAIK's KeyAndCertificate: a private key and its certificate chain.
package iaik.utils;

import java.security.PrivateKey;

import iaik.x509.X509Certificate;

public class KeyAndCertificate
{
    private final PrivateKey key;
    private final X509Certificate[] chain;

    public KeyAndCertificate(PrivateKey key, X509Certificate[] chain)
    {
        this.key = key;
        this.chain = chain;
    }

    public PrivateKey getPrivateKey()
    {
        return key;
    }

    public X509Certificate[] getCertificateChain()
    {
        return chain;
    }
}
