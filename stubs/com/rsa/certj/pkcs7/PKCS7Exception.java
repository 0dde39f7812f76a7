// Stands for RSA Cert-J's PKCS7Exception (a checked exception).
package com.rsa.certj.pkcs7;

public class PKCS7Exception extends Exception
{
    public PKCS7Exception(String message)
    {
        super(message);
    }
}
