// Stands for RSA Cert-J's PKCS10CertRequest: a PKCS#10 request made by the JDK (see standin.Jdk.csr
// for the signature algorithm used).
package com.rsa.certj.cert;

import java.security.SecureRandom;

import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;

import standin.Jdk;

public class PKCS10CertRequest
{
    private X500Name subject;
    private JSAFE_PublicKey publicKey;
    private byte[] der;

    public void setSubjectName(X500Name subject)
    {
        this.subject = subject;
    }

    public void setSubjectPublicKey(JSAFE_PublicKey publicKey)
    {
        this.publicKey = publicKey;
    }

    /**
     * Algorithm, device and random are ignored in this stub, which signs as Jdk.csr chooses;
     * Cert-J signs with the algorithm named.
     */
    public void signCertRequest(String algorithm, String device, JSAFE_PrivateKey key, SecureRandom random)
        throws CertificateException
    {
        try
        {
            der = Jdk.csr(subject.der(), publicKey.key, key.key);
        }
        catch (java.security.GeneralSecurityException e)
        {
            throw new CertificateException(e.toString());
        }
    }

    public int getDERLen(int special)
    {
        return der.length;
    }

    public int getDEREncoding(byte[] out, int offset, int special) throws CertificateException
    {
        System.arraycopy(der, 0, out, offset, der.length);
        return der.length;
    }
}
