// Stands for RSA JSAFE's JSAFE_InvalidParameterException (a checked exception).
package com.rsa.jsafe;

public class JSAFE_InvalidParameterException extends Exception
{
    public JSAFE_InvalidParameterException(String message)
    {
        super(message);
    }
}
