// Stands for RSA JSAFE's JSAFE_InputException (a checked exception).
package com.rsa.jsafe;

public class JSAFE_InputException extends Exception
{
    public JSAFE_InputException(String message)
    {
        super(message);
    }
}
