// Stands for RSA SSL-J's SSLException (a checked exception).
package com.rsa.ssl;

public class SSLException extends Exception
{
    public SSLException(String message)
    {
        super(message);
    }
}
