// Stands for IAIK's X509Certificate: a JDK X.509 certificate read from DER or PEM.
package iaik.x509;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import standin.Jdk;

/**
 * Unlike IAIK's class, which extends java.security.cert.X509Certificate, this one only wraps a JDK
 * certificate in cert.
 */
public class X509Certificate
{
    /** the JDK certificate behind this stand-in */
    public final java.security.cert.X509Certificate cert;

    public X509Certificate(InputStream in) throws CertificateException
    {
        this((java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
    }

    public X509Certificate(byte[] der) throws CertificateException
    {
        this(Jdk.cert(der, 0));
    }

    public X509Certificate(java.security.cert.X509Certificate cert)
    {
        this.cert = cert;
    }

    public PublicKey getPublicKey()
    {
        return cert.getPublicKey();
    }

    public Principal getSubjectDN()
    {
        return cert.getSubjectX500Principal();
    }

    public void verify(PublicKey key) throws GeneralSecurityException
    {
        cert.verify(key);
    }

    public byte[] toByteArray() throws CertificateException
    {
        return cert.getEncoded();
    }

    public String toString()
    {
        return cert.toString();
    }
}
