// Stands for RSA JSAFE's JSAFE_UnimplementedException (a checked exception).
package com.rsa.jsafe;

public class JSAFE_UnimplementedException extends Exception
{
    public JSAFE_UnimplementedException(String message)
    {
        super(message);
    }
}
