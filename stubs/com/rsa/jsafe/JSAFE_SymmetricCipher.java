// Stands for RSA JSAFE's JSAFE_SymmetricCipher in its two uses here: password-based encryption
// ("PBE/SHA1/3DES_EDE/CBC/..." becomes the JDK's PBEWithSHA1AndDESede, 1000 iterations), and the
// unwrapping of an encrypted PKCS#8 private key (getInstance from the key's own bytes).
package com.rsa.jsafe;

import java.security.SecureRandom;

import javax.crypto.Cipher;

import standin.Jdk;

public class JSAFE_SymmetricCipher
{
    private byte[] salt;
    private JSAFE_SecretKey key;
    private Cipher cipher;

    public static JSAFE_SymmetricCipher getInstance(String transformation, String device) throws JSAFE_UnimplementedException
    {
        if (!transformation.startsWith("PBE/SHA1/3DES_EDE/CBC/"))
            throw new JSAFE_UnimplementedException(transformation);
        return new JSAFE_SymmetricCipher();
    }

    /** a cipher for the encrypted key that starts at offset in ber */
    public static JSAFE_SymmetricCipher getInstance(byte[] ber, int offset, String device)
    {
        // ber and offset are ignored in this stub, while JSAFE reads the cipher's algorithm from
        // the encoding at offset; here unwrapPrivateKey leaves that to Jdk.decryptKey.
        return new JSAFE_SymmetricCipher();
    }

    public void setSalt(byte[] salt, int offset, int length)
    {
        this.salt = java.util.Arrays.copyOfRange(salt, offset, offset + length);
    }

    public JSAFE_SecretKey getBlankKey()
    {
        return new JSAFE_SecretKey();
    }

    public void encryptInit(JSAFE_SecretKey key) throws Exception
    {
        cipher = Jdk.pbe(Cipher.ENCRYPT_MODE, key.password, salt, 1000);
    }

    public void decryptInit(JSAFE_SecretKey key) throws Exception
    {
        cipher = Jdk.pbe(Cipher.DECRYPT_MODE, key.password, salt, 1000);
    }

    public void decryptInit(JSAFE_SecretKey key, SecureRandom random)
    {
        this.key = key;
    }

    public int getOutputBufferSize(int inputLength)
    {
        return cipher.getOutputSize(inputLength);
    }

    public int encryptUpdate(byte[] in, int off, int len, byte[] out, int outOff)
    {
        return copy(cipher.update(in, off, len), out, outOff);
    }

    public int encryptFinal(byte[] out, int outOff) throws Exception
    {
        return copy(cipher.doFinal(), out, outOff);
    }

    public int decryptUpdate(byte[] in, int off, int len, byte[] out, int outOff)
    {
        return copy(cipher.update(in, off, len), out, outOff);
    }

    public int decryptFinal(byte[] out, int outOff) throws Exception
    {
        return copy(cipher.doFinal(), out, outOff);
    }

    private static int copy(byte[] result, byte[] out, int outOff)
    {
        if (result == null)
            return 0;
        System.arraycopy(result, 0, out, outOff, result.length);
        return result.length;
    }

    public JSAFE_PrivateKey unwrapPrivateKey(byte[] in, int off, int len, boolean der) throws Exception
    {
        return new JSAFE_PrivateKey(Jdk.decryptKey(java.util.Arrays.copyOfRange(in, off, off + len), key.password));
    }

    public void clearSensitiveData()
    {
        cipher = null;
    }
}
