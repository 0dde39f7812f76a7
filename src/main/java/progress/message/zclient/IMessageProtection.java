/*
 * Declares the cipher and MAC operations a protection object offers. init picks a mode and a key;
 * the session-key methods then use that key, while encrypt and decrypt take a key on each call. In
 * this document's test, the encrypting side uses mode 1 and the decrypting side mode 2, and 16
 * bytes in give 16 bytes out.
 */
package progress.message.zclient;

import progress.message.client.ESecurityGeneralException;

/**
 * Encryption and message verification used by the secure streams and mgrams.
 */
public interface IMessageProtection
{
    public int decrypt(byte[] key, byte[] msg, int msg_off, int msg_len)
            throws ESecurityGeneralException;

    public int decryptWithSessionKey(byte[] msg, int msg_off, int msg_len)
            throws ESecurityGeneralException;

    public int encrypt(byte[] key, byte[] msg, int msg_off, int msg_len)
            throws ESecurityGeneralException;

    public int encryptWithSessionKey(byte[] msg, int msg_off, int msg_len)
            throws ESecurityGeneralException;

    public byte[] generateDigestKey(byte[] buffer);

    /**
     * The test passes 40 and 56 here as key lengths in bits, both derived from one secret.
     */
    public byte[] generateSessionKey(byte[] secretKeyBuffer, int key_length);

    public int getHashSize();

    public int getOutputSize(int msg_len);

    public int getSecretKeyLength();

    public void init(int mode, byte[] key);

    public int mac(byte[] mac, int mac_off, int mac_len,
            MacInfoLinkedList mii, byte[] outBuf, int outOff, int outLen)
            throws ESecurityGeneralException;

    public boolean verifyMac(byte[] mac, int mac_off, int mac_len,
            MacInfoLinkedList mili, byte[] expMdl, int expMdl_off, int expMdl_len)
            throws ESecurityGeneralException;

    public boolean verifyMac(byte[] mac, int mac_off, int mac_len,
            byte[] macKey, int macKey_off, int macKey_len, byte[] expMdl,
            int expMdl_off, int expMdl_len) throws ESecurityGeneralException;
}
