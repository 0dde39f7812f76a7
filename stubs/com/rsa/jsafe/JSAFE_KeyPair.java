// Stands for RSA JSAFE's JSAFE_KeyPair (RSA or DSA), over the JDK's KeyPairGenerator.
package com.rsa.jsafe;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.RSAKeyGenParameterSpec;

public class JSAFE_KeyPair
{
    private final KeyPairGenerator generator;
    private KeyPair pair;

    private JSAFE_KeyPair(KeyPairGenerator generator)
    {
        this.generator = generator;
    }

    public static JSAFE_KeyPair getInstance(String algorithm, String device) throws JSAFE_UnimplementedException
    {
        try
        {
            return new JSAFE_KeyPair(KeyPairGenerator.getInstance(algorithm));
        }
        catch (GeneralSecurityException e)
        {
            throw new JSAFE_UnimplementedException(e.toString());
        }
    }

    /**
     * @param params DSA parameters (their key size), or null for RSA
     * @param rsa for RSA, the key size and the public exponent
     */
    public void generateInit(JSAFE_Parameters params, int[] rsa, SecureRandom random) throws JSAFE_InvalidParameterException
    {
        try
        {
            // For DSA only the key size in params is used, so the JDK picks the domain parameters,
            // unlike JSAFE, which uses those given.
            if (params != null)
                generator.initialize(params.bits, random);
            else
                generator.initialize(new RSAKeyGenParameterSpec(rsa[0], BigInteger.valueOf(rsa[1])), random);
        }
        catch (GeneralSecurityException e)
        {
            throw new JSAFE_InvalidParameterException(e.toString());
        }
    }

    public void generate() throws JSAFE_InvalidUseException
    {
        pair = generator.generateKeyPair();
    }

    public JSAFE_PrivateKey getPrivateKey()
    {
        return new JSAFE_PrivateKey(pair.getPrivate());
    }

    public JSAFE_PublicKey getPublicKey()
    {
        return new JSAFE_PublicKey(pair.getPublic());
    }

    /**
     * This stub only drops the pair, while JSAFE overwrites the key data.
     */
    public void clearSensitiveData()
    {
        pair = null;
    }
}
