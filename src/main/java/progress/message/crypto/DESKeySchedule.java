package progress.message.crypto;

import javax.crypto.spec.SecretKeySpec;

/**
 * A DES key, as used by DESEngine.  Only the first 8 bytes of the key
 * are used; their parity bits are ignored.
 */
final class DESKeySchedule
{
    final SecretKeySpec key;

    /**
     * @param key the key material
     * @param flag not used (the caller passes false)
     */
    DESKeySchedule(byte[] key, boolean flag)
    {
        // The array needs at least DES.KEY_LENGTH bytes from offset 0.
        this.key = new SecretKeySpec(key, 0, DES.KEY_LENGTH, "DES");
    }
}
