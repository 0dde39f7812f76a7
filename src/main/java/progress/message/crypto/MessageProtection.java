package progress.message.crypto;

import java.text.MessageFormat;

import progress.message.client.ESecurityGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.MacInfo;
import progress.message.zclient.MacInfoLinkedList;
import progress.message.zclient.ProgressSecureRandom;

/**
 * This class handles encryption and message verification.
 */
public final class MessageProtection implements IMessageProtection
{

    private static final boolean debugFlag = false;

    /**
     * Use MD5 for hashes
     */

    private static final String digestAlgorithm = "MD5";

    /**
     * Length of the hash in bytes.
     */
    public final static int HASH_LENGTH = 16;

    /**
     * DES encryption algorithm
     */
    private static final String cipherAlgorithm = "DES";

    /**
     * DES Secret Key Length
     */
    public final static int SECRET_KEY_LENGTH = 8;

    /**
     * DES Block Size
     */
    public final static int BLOCK_SIZE = 8;

    /**
     * All-zero secret key.
     */
    private static final byte[] zeroBitKey;

    /**
     * Inner and outer pads used in mac
     */
    private static final byte[] innerPad, outerPad;

    /**
     * The pads are built once, shared by every instance and only ever read.
     */
    static
    {
        // initialize the inner and outer pad
        final int macLength = 48;
        // Each pad is 48 bytes, so every MAC round hashes 48 pad bytes between the data and the
        // key or inner hash.
        innerPad = new byte[macLength];
        outerPad = new byte[macLength];

        for (int i = 0; i < macLength; i++)
        {
            innerPad[i] = 0x36;
            outerPad[i] = 0x5c;
        }

        zeroBitKey = new byte[MessageProtection.SECRET_KEY_LENGTH];
    }

    /**
     * Digest for mac.
     */
    private final MessageDigest digest;

    /**
     * Temp buffer to avoid new
     */
    private final byte[] tempMacBuffer;

    /**
     * generateSecretKey overwrites this on every call. Callers only ever get the copy placed in
     * their own buffer.
     */
    private final byte[] secretKeyBuffer;

    /**
     * Cipher object for encryption
     */
    private DES encryptCipher;

    /**
     * Cipher object for decryption
     */
    private DES decryptCipher;

    /**
     * Constructor
     */
    public MessageProtection()
    {
        // One digest object serves digest and both mac overloads. Its input builds up across add
        // calls until digest is taken, which is why those methods are synchronized.
        this.digest = new MD5();
        // This buffer is one hash long. mac writes its inner hash here, and verifyMac also passes
        // it as mac's output. Every user of it is synchronized on this instance.
        this.tempMacBuffer = new byte[MessageProtection.HASH_LENGTH];

        this.secretKeyBuffer = new byte[MessageProtection.SECRET_KEY_LENGTH];

        // Both ciphers stay null until init is called with the matching mode. The session-key
        // methods throw NullPointerException before then.
        this.encryptCipher = null;
        this.decryptCipher = null;
    }

    /**
     * Standalone decryption.
     * 
     * @param key
     *            DES key
     * @param msg
     *            Input/output buffer
     * @param msg_off
     *            Offset into buffer
     * @param msg_len
     *            Number of bytes in msg
     * @return Return number of bytes crypted
     * @exception ESecurityGeneralException
     *                Catch all security exception
     */
    public int decrypt(byte[] key, byte[] msg, int msg_off, int msg_len)
            throws ESecurityGeneralException
    {
        // A fresh cipher is made per call, so the session ciphers are never touched and no state
        // is kept.
        DES desObj = new DES();

        // 2 = decrypt mode
        desObj.init(2, key);

        // This decrypts in place. The returned count is msg_len as passed in, not a figure from
        // the cipher.
        desObj.doFinal(msg, msg_off, msg_len, msg, msg_off);

        return msg_len;
    }

    /**
     * Decrypt message.
     * 
     * @param msg
     *            Message buffer.
     * @param msg_off
     *            Offset into buffer.
     * @param msg_len
     *            Number of bytes in msg.
     * @return Return number of bytes crypted
     * @exception ESecurityGeneralException
     *                Catch all security exception
     */
    public int decryptWithSessionKey(byte[] msg, int msg_off, int msg_len)
            throws ESecurityGeneralException
    {
        // This needs init(2, key) first. It decrypts in place, writing back into msg at msg_off.
        this.decryptCipher.doFinal(msg, msg_off, msg_len, msg, msg_off);

        return msg_len;
    }

    /**
     * Message Digest operation.
     * 
     * @param digestBuf
     *            Data buffer to digest.
     * @param digestOff
     *            Offset into buffer.
     * @param digestLen
     *            Length of data to include.
     * @param outBuf
     *            Output data buffer.
     * @param outOff
     *            Offset into output buffer.
     * @param outLen
     *            Output buffer length.
     * @return Number of bytes in digest.
     * @exception ESecurityGeneralException
     *                Catch all security exception
     */
    public synchronized int digest(
            byte[] digestBuf,
            int digestOff,
            int digestLen,
            byte[] outBuf,
            int outOff,
            int outLen) throws ESecurityGeneralException
    {
        // add the message and return digest
        this.digest.add(digestBuf, digestOff, digestLen);
        this.digest.digest(outBuf, outOff, outLen);

        // This always reports HASH_LENGTH, whatever outLen is.
        return MessageProtection.HASH_LENGTH;
    }

    /**
     * Standalone encryption.
     * 
     * @param key
     *            DES key
     * @param msg
     *            Input/output buffer
     * @param msg_off
     *            Offset into buffer
     * @param msg_len
     *            Number of bytes in msg
     * @return Returns number of bytes crypted
     * @exception ESecurityGeneralException
     *                Catch all security exception
     */
    public int encrypt(byte[] key, byte[] msg, int msg_off, int msg_len)
            throws ESecurityGeneralException {

        // A fresh cipher is made per call, so the session ciphers are never touched.
        DES desObj = new DES();

        // 1 = encrypt mode
        desObj.init(1, key);

        desObj.doFinal(msg, msg_off, msg_len, msg, msg_off);

        return msg_len;
    }

    /**
     * Encrypt message.
     * 
     * @param msg
     *            Message buffer.
     * @param msg_off
     *            Offset into buffer.
     * @param msg_len
     *            Number of bytes in msg.
     * @return Return number of bytes crypted
     * @exception ESecurityGeneralException
     *                Catch all security exception
     */
    public int encryptWithSessionKey(byte[] msg, int msg_off, int msg_len)
            throws ESecurityGeneralException
    {
        // This needs init(1, key) first. It encrypts in place, writing back into msg at msg_off.
        this.encryptCipher.doFinal(msg, msg_off, msg_len, msg, msg_off);

        return msg_len;
    }

    /**
     * Generate digest key. The bytes after the actual secret key are taken
     * as the digest/MAC key.
     * 
     * @param buffer
     *            key material.
     * @return Digest key.
     */
    public byte[] generateDigestKey(byte[] buffer)
    {

        // This reads buffer[8..15], so buffer needs at least 16 bytes; bytes 0-7 are the secret
        // key itself. A shorter buffer makes arraycopy throw.
        byte[] digestKey = new byte[MessageProtection.SECRET_KEY_LENGTH];

        // get the digest from the message
        System.arraycopy(buffer, MessageProtection.SECRET_KEY_LENGTH, digestKey,
                0, MessageProtection.SECRET_KEY_LENGTH);

        return digestKey;
    }

    /**
     * Generate a secret key.
     * 
     * @param buffer
     *            An array to hold the secret key.
     * @param buffer_offset
     *            Offset into buffer array.
     * @param buffer_length
     *            Size of the buffer.
     * @return Number of bytes in the secret key.
     * @exception EAssertFailure
     *                Unexpected internal error (secret key too short to
     *                generate).
     */
    public int generateSecretKey(byte[] buffer, int buffer_offset,
            int buffer_length)
    {
        // generate the secret key
        if (buffer_length < MessageProtection.SECRET_KEY_LENGTH)
        {
            // Only the length is checked here. buffer_offset plus 8 must also fit within buffer,
            // or arraycopy throws.
            throw new EAssertFailure(
                    prAccessor.getString("STR035"));
        }

        // use Progress secure random generator

        ProgressSecureRandom.theSecureRandom().nextBytes(this.secretKeyBuffer);

        // Exactly 8 bytes are written, even when buffer_length is larger.
        System.arraycopy(this.secretKeyBuffer, 0, buffer, buffer_offset,
                MessageProtection.SECRET_KEY_LENGTH);

        return MessageProtection.SECRET_KEY_LENGTH;
    }

    /**
     * Generate a session key from the secret key in the provided buffer. Key
     * generation is dependent on the key length passed in.
     * 
     * @param secretKeyBuffer
     *            The shared secret key.
     * @param key_length
     *            The length of this key (0, 40 or 56)
     * @return Session key bytes.
     * @exception EAssertFailure
     *                Wrong key size supplied.
     */
    public byte[] generateSessionKey(byte[] secretKeyBuffer, int key_length)
    {
        // For key_length 0 this fresh array is returned unchanged, and no key material is copied
        // into it.
        byte[] sessionKey = new byte[MessageProtection.SECRET_KEY_LENGTH];

        switch (key_length)
        {
        case 0:
            break;
        case 40:
            // 40 significant bits
            sessionKey = new byte[MessageProtection.SECRET_KEY_LENGTH];
            // Only the first 8 bytes of secretKeyBuffer are used. Bytes 0, 2, 4 and 6 are then
            // masked with 0x0e, so 0xFF becomes 0x0E, while bytes 1, 3, 5 and 7 are kept whole.
            System.arraycopy(secretKeyBuffer, 0, sessionKey, 0,
                    MessageProtection.SECRET_KEY_LENGTH);

            // weaken the key by masking every other byte
            for (int i = 0; i < MessageProtection.SECRET_KEY_LENGTH; i = i + 2)
            {
                // keep only bits 1-3 of the byte
                sessionKey[i] &= 0x0e;
            }
            break;
        case 56:
            // 56 significant bits
            sessionKey = new byte[MessageProtection.SECRET_KEY_LENGTH];
            // Length 56 copies the first 8 bytes unmasked.
            System.arraycopy(secretKeyBuffer, 0, sessionKey, 0,
                    MessageProtection.SECRET_KEY_LENGTH);

            break;
        // Any other length, including 64, throws.
        default:
            // bad key size
            throw new EAssertFailure(
                    prAccessor.getString("STR036"));
        }

        return sessionKey;
    }

    /**
     * Return the size of a hash, used in setting up inital byte array used in a
     * MAC operation.
     * 
     * @return The size of a hash.
     */
    public int getHashSize()
    {
        return MessageProtection.HASH_LENGTH;
    }

    /**
     * Return the size required to store the padded output of a cipher
     * operation.
     * 
     * @param msg_len
     *            Length of msg.
     * @return Number of bytes needed msg.
     */
    public int getOutputSize(int msg_len)
    {
        // For example, msg_len 10 needs 10 + DES.computePad(10) bytes. The pad rule itself lives
        // in DES.
        return msg_len + DES.computePad(msg_len);
    }

    public int getSecretKeyLength()
    {
        return MessageProtection.SECRET_KEY_LENGTH;
    }

    /**
     * Return a reference to the internal temp MAC buffer. Used when doing
     * verify MAC.
     * 
     * @return Internal MAC buffer.
     */
    public byte[] getTempMacBuffer()
    {
        // This returns the live buffer, not a copy. The next mac or verifyMac on this instance
        // replaces its content.
        return this.tempMacBuffer;
    }

    /**
     * Return a reference to the internal zeroBitKey buffer.
     * 
     * @return All-zero secret key.
     */
    public byte[] getZeroBitSecretKey()
    {
        // This returns the shared static array. A caller that writes into it changes it for every
        // instance.
        return MessageProtection.zeroBitKey;
    }

    /**
     * Initialize the message protection mechanism. Must be called before any
     * other methods can be used.
     * 
     * @param mode
     *            The mode of operation: 1 for encryption, 2 for decryption.
     * @param key
     *            The key to use.
     * @exception EAssertFailure
     *                Unexpected failure.
     */
    public void init(int mode, byte[] key)
    {
        // simple assert tests
        if (mode == 1)
        {
            // Mode 1 replaces only the encrypt cipher, so each direction needs its own init call.
            this.encryptCipher = new DES();
            this.encryptCipher.init(1, key);
        }
        else
        {
            if (mode == 2)
            {
                this.decryptCipher = new DES();
                this.decryptCipher.init(2, key);
            }
            else
            {
                // Any mode other than 1 or 2 throws, and the mode number is put into the message.
                String message = prAccessor
                        .getString("STR034");
                Object[] source = new Object[1];
                source[0] = Integer.toString(mode);
                throw new EAssertFailure(MessageFormat.format(message, source));
            }
        }

    }

    /**
     * Message Authentication Code operation.
     * 
     * @param mac
     *            Data buffer to MAC.
     * @param mac_off
     *            Offset into data buffer.
     * @param mac_len
     *            Length of mac data.
     * @param mii
     *            Secondary mac data.
     * @param outBuf
     *            Output data buffer.
     * @param outOff
     *            Offset into output buffer.
     * @param outLen
     *            Output buffer length.
     * @return Number of bytes in digest.
     * @exception ESecurityGeneralException
     *                Catch all security exception
     */
    public synchronized int mac(byte[] mac, int mac_off, int mac_len,
            MacInfoLinkedList mii, byte[] outBuf, int outOff, int outLen)
            throws ESecurityGeneralException {
        final int mac_byte_length = this.digest.data_length();

        // first round ( hash the mac and the inner pad)
        this.digest.add(mac, mac_off, mac_len);
        // The first round hashes the data, then the inner pad, then the secondary data. Both ends
        // must keep this order, or no MAC will ever match.
        this.digest.add(innerPad, 0, innerPad.length);

        // digest in the secondary mac infos.
        MacInfo mi;
        final byte[] macInfoBytes = new byte[mac_byte_length];
        int nmacinfos = 0;
        // This loop drains the list. Each MacInfo is removed as it is hashed, so the list is empty
        // afterwards and cannot feed a second MAC. An empty list adds nothing, and the order of
        // removal is the order hashed.
        while ((mi = mii.removeFirst()) != null) {
            nmacinfos++;
            this.digest.add(mi.getBuffer(), mi.getOffset(),
                    mi.getMessageLength());
        }

        this.digest.digest(this.tempMacBuffer, 0, this.tempMacBuffer.length);

        // second round to produce mac
        this.digest.add(mac, mac_off, mac_len);
        // The second round hashes the data, the outer pad and then the 16-byte inner hash from
        // tempMacBuffer. Reordering these steps changes every MAC.
        this.digest.add(outerPad, 0, outerPad.length);
        this.digest.add(this.tempMacBuffer, 0, this.tempMacBuffer.length);

        // The return value is always HASH_LENGTH, whatever outLen is.
        this.digest.digest(outBuf, outOff, outLen);

        return MessageProtection.HASH_LENGTH;
    }

    /**
     * Message Authentication Code operation.
     * 
     * @param mac
     *            Data buffer to MAC.
     * @param mac_off
     *            Offset into data buffer.
     * @param mac_len
     *            Length of mac data.
     * @param macKey
     *            Secondary mac data.
     * @param macKey_off
     *            Offset into secondary mac data.
     * @param macKey_len
     *            Length of secondary mac data.
     * @param outBuf
     *            Output data buffer.
     * @param outOff
     *            Offset into output buffer.
     * @param outLen
     *            Output buffer length.
     * @return Number of bytes in digest.
     * @exception ESecurityGeneralException
     *                Catch all security exception
     */
    public synchronized int mac(byte[] mac, int mac_off, int mac_len,
            byte[] macKey, int macKey_off, int macKey_len, byte[] outBuf,
            int outOff, int outLen) throws ESecurityGeneralException {
        // first round
        this.digest.add(mac, mac_off, mac_len);
        this.digest.add(innerPad, 0, innerPad.length);

        // The key is hashed after the inner pad in the first round only. The second round sees it
        // only through the inner hash.
        this.digest.add(macKey, macKey_off, macKey_len);

        this.digest.digest(this.tempMacBuffer, 0, this.tempMacBuffer.length);

        // second round to produce mac
        this.digest.add(mac, mac_off, mac_len);
        this.digest.add(outerPad, 0, outerPad.length);
        this.digest.add(this.tempMacBuffer, 0, this.tempMacBuffer.length);

        this.digest.digest(outBuf, outOff, outLen);

        return MessageProtection.HASH_LENGTH;

    }

    /**
     * Verify a Message Authentication Code operation against an expected value.
     * 
     * @param mac
     *            Data buffer to MAC.
     * @param mac_off
     *            Offset into data buffer.
     * @param mac_len
     *            Length of mac data.
     * @param mili
     *            Secondary mac data.
     * @param expMdl
     *            Expected value.
     * @param expMdl_off
     *            Offset into expected value buffer.
     * @param expMdl_len
     *            Length of the expected value.
     * @return true if the mac is as expected.
     * @exception ESecurityGeneralException
     *                Catch all security exception
     */
    public synchronized boolean verifyMac(byte[] mac, int mac_off, int mac_len,
            MacInfoLinkedList mili, byte[] expMdl, int expMdl_off, int expMdl_len)
            throws ESecurityGeneralException {
        // compute the mac
        this.mac(mac, mac_off, mac_len, mili, this.tempMacBuffer, 0,
                this.tempMacBuffer.length);

        // verify the value
        for (int i = 0; i < this.tempMacBuffer.length; i++) {
            // Only HASH_LENGTH (16) bytes are compared, starting at expMdl_off, so expMdl must
            // hold at least 16 bytes from there. The comparison returns at the first differing
            // byte.
            if (expMdl[expMdl_off + i] != this.tempMacBuffer[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Verify a Message Authentication Code operation against an expected value.
     * 
     * @param mac
     *            Data buffer to MAC.
     * @param mac_off
     *            Offset into data buffer.
     * @param mac_len
     *            Length of mac data.
     * @param macKey
     *            Secondary mac data.
     * @param macKey_off
     *            Offset into secondary mac data.
     * @param macKey_len
     *            Length of secondary mac data.
     * @param expMdl
     *            Expected value.
     * @param expMdl_off
     *            Offset into expected value buffer.
     * @param expMdl_len
     *            Length of the expected value.
     * @return true if the mac is as expected.
     * @exception ESecurityGeneralException
     *                Catch all security exception
     */
    public synchronized boolean verifyMac(byte[] mac, int mac_off, int mac_len,
            byte[] macKey, int macKey_off, int macKey_len, byte[] expMdl,
            int expMdl_off, int expMdl_len) throws ESecurityGeneralException {
        // compute the mac
        this.mac(mac, mac_off, mac_len, macKey, macKey_off, macKey_len,
                this.tempMacBuffer, 0, this.tempMacBuffer.length);

        // verify the value
        for (int i = 0; i < this.tempMacBuffer.length; i++) {
            // This compares the same 16 bytes as the list overload, so expMdl needs 16 bytes from
            // expMdl_off.
            if (expMdl[expMdl_off + i] != this.tempMacBuffer[i]) {
                return false;
            }
        }

        return true;
    }
}
