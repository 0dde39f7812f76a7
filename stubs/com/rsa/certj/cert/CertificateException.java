// Stands for RSA Cert-J's CertificateException (a checked exception).
package com.rsa.certj.cert;

public class CertificateException extends Exception
{
    public CertificateException(String message)
    {
        super(message);
    }
}
