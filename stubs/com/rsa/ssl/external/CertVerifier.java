// Stands for RSA SSL-J's CertVerifier: a chain is trusted when its first certificate is in date and
// one of its certificates is a CA certificate of the params or was signed by one.
package com.rsa.ssl.external;

import com.rsa.certj.cert.X509Certificate;
import com.rsa.ssl.AlertException;
import com.rsa.ssl.SSLException;
import com.rsa.ssl.SSLParams;

public class CertVerifier implements Truster
{
    public int verifyCertificate(SSLParams params, X509Certificate[] chain) throws AlertException, SSLException
    {
        X509Certificate[] cas = params.getCACertificates();
        try
        {
            chain[0].cert.checkValidity();
        }
        catch (Exception e)
        {
            throw new AlertException("certificate expired or not yet valid: " + e.getMessage());
        }
        for (int i = 0; i < chain.length; i++)
            for (int j = 0; j < cas.length; j++)
                if (chain[i].cert.equals(cas[j].cert) || chain[i].verifyCertificateSignature("Java", cas[j], null))
                    return 0;
        throw new AlertException("certificate unknown: " + chain[0].getSubjectName());
    }
}
