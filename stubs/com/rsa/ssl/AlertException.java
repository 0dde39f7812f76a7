// Stands for RSA SSL-J's AlertException: an SSL alert, here a refused certificate.
package com.rsa.ssl;

public class AlertException extends SSLException
{
    public AlertException(String message)
    {
        super(message);
    }
}
