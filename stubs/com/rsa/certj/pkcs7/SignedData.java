// Stands for RSA Cert-J's PKCS#7 SignedData, only as a certificate list (see standin.Jdk.pkcs7),
// without the inner content.
package com.rsa.certj.pkcs7;

import java.util.ArrayList;
import java.util.List;

import com.rsa.certj.cert.X509Certificate;

import standin.Jdk;

public class SignedData extends ContentInfo
{
    private final List certs = new ArrayList();

    public void setContentInfo(ContentInfo content)
    {
    }

    public void addCertificate(X509Certificate cert)
    {
        certs.add(cert.cert);
    }

    private byte[] encoded() throws PKCS7Exception
    {
        try
        {
            return Jdk.pkcs7(certs);
        }
        catch (java.security.cert.CertificateException e)
        {
            throw new PKCS7Exception(e.toString());
        }
    }

    public int getContentInfoDERLen() throws PKCS7Exception
    {
        return encoded().length;
    }

    public int writeMessage(byte[] out, int offset) throws PKCS7Exception
    {
        byte[] der = encoded();
        System.arraycopy(der, 0, out, offset, der.length);
        return der.length;
    }
}
