// Stands for RSA JSAFE's JSAFE_SecretKey, as a PBE password.
package com.rsa.jsafe;

import java.util.Arrays;

public class JSAFE_SecretKey
{
    char[] password;

    public void setPassword(char[] password, int offset, int length)
    {
        this.password = Arrays.copyOfRange(password, offset, offset + length);
    }

    public void clearSensitiveData()
    {
        if (password != null)
            Arrays.fill(password, ' ');
    }
}
