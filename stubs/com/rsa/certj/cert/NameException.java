// Stands for RSA Cert-J's NameException (a checked exception).
package com.rsa.certj.cert;

public class NameException extends Exception
{
    public NameException(String message)
    {
        super(message);
    }
}
