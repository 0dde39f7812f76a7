// Stands for RSA SSL-J's SSLParams: the settings of an SSL side, made into a JSSE SSLContext.
// The JDK refuses every SSL_* suite the code asks for: the versions asked for
// become TLS 1.3 and 1.2, and the JDK's default suites are used whatever suites are set. The peer's
// chain goes to the Truster set, else to a CertVerifier over the CA certificates.
package com.rsa.ssl;

import java.io.PrintStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.ssl.external.CertVerifier;
import com.rsa.ssl.external.Truster;

import standin.Jdk;

public class SSLParams
{
    static final String[] PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

    private CipherSuite[] suites = CipherSuiteLists.All_Ciphers();
    private java.security.cert.X509Certificate[] chain;
    private PrivateKey key;
    private final Vector cas = new Vector();
    private Truster truster;
    int clientAuthentication;

    public void setVersions(int[] versions) throws SSLException
    {
    }

    public void setCipherSuites(CipherSuite[] suites) throws SSLException
    {
        this.suites = suites;
    }

    public CipherSuite[] getCipherSuites() throws SSLException
    {
        return suites;
    }

    public void addCertificateChainAndKey(X509Certificate[] certs, JSAFE_PrivateKey key)
    {
        chain = new java.security.cert.X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
            chain[i] = certs[i].cert;
        this.key = key.key;
    }

    /** @param key an encrypted PKCS#8 key (SSLUtils.loadKey) */
    public void addCertificateChainAndKey(X509Certificate[] certs, byte[] key, char[] password) throws Exception
    {
        addCertificateChainAndKey(certs, new JSAFE_PrivateKey(Jdk.decryptKey(key, password)));
    }

    public void addCertificateChainAndKey(byte[][] certs, byte[] key, char[] password) throws Exception
    {
        X509Certificate[] chain = new X509Certificate[certs.length];
        for (int i = 0; i < certs.length; i++)
            chain[i] = new X509Certificate(certs[i], 0, 0);
        addCertificateChainAndKey(chain, key, password);
    }

    public void addCACertificate(X509Certificate cert)
    {
        cas.add(cert);
    }

    public X509Certificate[] getCACertificates()
    {
        return (X509Certificate[]) cas.toArray(new X509Certificate[cas.size()]);
    }

    public void setTruster(Truster truster)
    {
        this.truster = truster;
    }

    /** @param mode 2: the client must authenticate */
    public void setClientAuthentication(int mode)
    {
        clientAuthentication = mode;
    }

    /** JSSE's own debug output is set by -Djavax.net.debug */
    public void setDebug(int level)
    {
    }

    /**
     * The stream is ignored in this stub, unlike SSL-J, which writes its debug trace to it.
     */
    public void setDebugOutput(PrintStream out)
    {
    }

    SSLContext context() throws java.io.IOException
    {
        try
        {
            KeyManager[] km = null;
            if (key != null)
            {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(null, null);
                ks.setKeyEntry("key", key, PROTOCOLS[0].toCharArray(), chain);
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, PROTOCOLS[0].toCharArray());
                km = kmf.getKeyManagers();
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(km, new TrustManager[] { new X509TrustManager()
            {
                public void checkClientTrusted(java.security.cert.X509Certificate[] peer, String auth) throws CertificateException
                {
                    check(peer);
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] peer, String auth) throws CertificateException
                {
                    check(peer);
                }

                public java.security.cert.X509Certificate[] getAcceptedIssuers()
                {
                    return new java.security.cert.X509Certificate[0];
                }
            } }, null);
            return context;
        }
        catch (Exception e)
        {
            throw new java.io.IOException(e.toString(), e);
        }
    }

    private void check(java.security.cert.X509Certificate[] peer) throws CertificateException
    {
        X509Certificate[] certs = new X509Certificate[peer.length];
        for (int i = 0; i < peer.length; i++)
            certs[i] = new X509Certificate(peer[i]);
        try
        {
            if ((truster != null ? truster : new CertVerifier()).verifyCertificate(this, certs) != 0)
                throw new CertificateException("certificate refused");
        }
        catch (SSLException e)
        {
            throw new CertificateException(e.getMessage());
        }
    }
}
