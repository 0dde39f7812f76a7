// Stands for RSA Cert-J's X509Certificate: a JDK X.509 certificate read from DER or PEM.
package com.rsa.certj.cert;

import java.security.SecureRandom;

import standin.Jdk;

public class X509Certificate extends Certificate
{
    /** the JDK certificate behind this stand-in */
    public final java.security.cert.X509Certificate cert;

    /** reads the certificate that starts at offset in data */
    public X509Certificate(byte[] data, int offset, int special) throws CertificateException
    {
        try
        {
            cert = Jdk.cert(data, offset);
        }
        catch (java.security.cert.CertificateException e)
        {
            throw new CertificateException(e.toString());
        }
    }

    public X509Certificate(java.security.cert.X509Certificate cert)
    {
        this.cert = cert;
    }

    public X500Name getSubjectName()
    {
        return new X500Name(cert.getSubjectX500Principal().getEncoded());
    }

    public X500Name getIssuerName()
    {
        return new X500Name(cert.getIssuerX500Principal().getEncoded());
    }

    /** whether issuer signed this certificate */
    public boolean verifyCertificateSignature(String device, X509Certificate issuer, SecureRandom random)
    {
        try
        {
            cert.verify(issuer.cert.getPublicKey());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public int getDERLen(int special) throws CertificateException
    {
        return encoded().length;
    }

    public int getDEREncoding(byte[] out, int offset, int special) throws CertificateException
    {
        byte[] der = encoded();
        System.arraycopy(der, 0, out, offset, der.length);
        return der.length;
    }

    private byte[] encoded() throws CertificateException
    {
        try
        {
            return cert.getEncoded();
        }
        catch (java.security.cert.CertificateEncodingException e)
        {
            throw new CertificateException(e.toString());
        }
    }
}
