// Stands for IAIK's JCE provider, with the one cipher the code asks it for:
// "PbeWithSHAAnd3_KeyTripleDES_CBC", handed to the JDK's PBEWithSHA1AndDESede.
package iaik.security.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;

import standin.Jdk;

public class IAIK extends Provider
{
    public IAIK()
    {
        super("IAIK", "1.0", "stand-in");
        // Only this one cipher is registered, served by the JDK's PBEWithSHA1AndDESede, whereas
        // the IAIK provider offers many algorithms.
        put("Cipher.PbeWithSHAAnd3_KeyTripleDES_CBC", Pbe.class.getName());
    }

    /** the cipher, handed to the JDK */
    public static class Pbe extends CipherSpi
    {
        private Cipher cipher;

        private Cipher jdk()
        {
            try
            {
                return cipher = Cipher.getInstance(Jdk.PBE);
            }
            catch (GeneralSecurityException e)
            {
                throw new java.security.ProviderException(e);
            }
        }

        protected void engineSetMode(String mode)
        {
        }

        protected void engineSetPadding(String padding)
        {
        }

        protected int engineGetBlockSize()
        {
            return 8;
        }

        protected int engineGetOutputSize(int len)
        {
            return cipher.getOutputSize(len);
        }

        protected byte[] engineGetIV()
        {
            return cipher.getIV();
        }

        protected AlgorithmParameters engineGetParameters()
        {
            return cipher.getParameters();
        }

        protected void engineInit(int mode, Key key, SecureRandom random) throws java.security.InvalidKeyException
        {
            jdk().init(mode, key, random);
        }

        protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException
        {
            jdk().init(mode, key, params, random);
        }

        protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random)
            throws java.security.InvalidKeyException, java.security.InvalidAlgorithmParameterException
        {
            jdk().init(mode, key, params, random);
        }

        protected byte[] engineUpdate(byte[] in, int off, int len)
        {
            return cipher.update(in, off, len);
        }

        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws javax.crypto.ShortBufferException
        {
            return cipher.update(in, off, len, out, outOff);
        }

        protected byte[] engineDoFinal(byte[] in, int off, int len)
            throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
        {
            return cipher.doFinal(in, off, len);
        }

        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
            throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException
        {
            return cipher.doFinal(in, off, len, out, outOff);
        }
    }
}
