/*
 * Wraps one JCE DES cipher for each direction, both keyed once from the schedule when the engine
 * is built, so block calls never re-initialize. A security exception at either stage becomes
 * EAssertFailure, which is unchecked because neither method declares it.
 */
package progress.message.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import progress.message.util.EAssertFailure;

/**
 * Standard DES on single 8-byte blocks, done by the JCE's DES/ECB/NoPadding.
 */
final class DESEngine
{
    private final Cipher encryptor;
    private final Cipher decryptor;

    DESEngine(DESKeySchedule schedule)
    {
        try
        {
            // ECB without padding keeps each call to exactly one 8-byte block. Because doFinal
            // resets a cipher to its initialized state, the same instance serves every later call.
            encryptor = Cipher.getInstance("DES/ECB/NoPadding");
            encryptor.init(Cipher.ENCRYPT_MODE, schedule.key);
            decryptor = Cipher.getInstance("DES/ECB/NoPadding");
            decryptor.init(Cipher.DECRYPT_MODE, schedule.key);
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(e);
        }
    }

    /**
     * Encrypt or decrypt the block in[inOff..inOff+7] into out[outOff..].
     */
    void ecb_encrypt(byte[] in, int inOff, byte[] out, int outOff, boolean encrypt)
    {
        try
        {
            (encrypt ? encryptor : decryptor).doFinal(in, inOff, DES.BLOCK_LENGTH, out, outOff);
        }
        catch (GeneralSecurityException e)
        {
            throw new EAssertFailure(e);
        }
    }
}
