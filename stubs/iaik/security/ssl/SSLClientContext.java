// Stands for IAIK's SSLClientContext: it only holds the client settings (no IAIK SSL socket exists
// in the code to use them).
package iaik.security.ssl;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Vector;

import iaik.x509.X509Certificate;

public class SSLClientContext
{
    private CipherSuite[] suites;
    private X509Certificate[] chain;
    private PrivateKey key;
    private final Vector trusted = new Vector();
    private ChainVerifier verifier;

    public void setEnabledCipherSuites(CipherSuite[] suites)
    {
        this.suites = suites;
    }

    public void updateCipherSuites()
    {
    }

    public String getEnabledCipherSuiteList()
    {
        return Arrays.toString(suites);
    }

    public void addClientCredentials(X509Certificate[] chain, PrivateKey key)
    {
        this.chain = chain;
        this.key = key;
    }

    /** null: trust any certificate */
    public void addTrustedCertificate(X509Certificate cert)
    {
        trusted.add(cert);
    }

    public void setChainVerifier(ChainVerifier verifier)
    {
        this.verifier = verifier;
    }
}
