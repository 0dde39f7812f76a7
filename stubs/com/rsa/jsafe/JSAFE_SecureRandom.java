// Stands for RSA JSAFE's JSAFE_SecureRandom: the JDK's default SecureRandom, whatever algorithm is named.
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class JSAFE_SecureRandom extends SecureRandom
{
    public static JSAFE_SecureRandom getInstance(String algorithm, String device) throws NoSuchAlgorithmException
    {
        return new JSAFE_SecureRandom();
    }

    public void seed(byte[] seed)
    {
        setSeed(seed);
    }
}
