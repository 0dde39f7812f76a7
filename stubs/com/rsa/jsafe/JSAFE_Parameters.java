// Stands for RSA JSAFE's JSAFE_Parameters for DSA: only the key size is kept; the JDK makes the
// parameters with the key pair.
package com.rsa.jsafe;

import java.security.SecureRandom;

public class JSAFE_Parameters
{
    int bits;

    public static JSAFE_Parameters getInstance(String algorithm, String device) throws JSAFE_UnimplementedException
    {
        return new JSAFE_Parameters();
    }

    public void generateInit(int[] sizes, SecureRandom random) throws JSAFE_InvalidParameterException
    {
        bits = sizes[0];
    }

    public void generate() throws JSAFE_InvalidUseException
    {
    }
}
