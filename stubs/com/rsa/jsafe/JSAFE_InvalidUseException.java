// Stands for RSA JSAFE's JSAFE_InvalidUseException (a checked exception).
package com.rsa.jsafe;

public class JSAFE_InvalidUseException extends Exception
{
    public JSAFE_InvalidUseException(String message)
    {
        super(message);
    }
}
