package progress.message.zclient;

/**
 * The bits of an mgram's security byte: digest (mac) and encryption with the
 * session key or with a message key, or a mac of the header alone.
 */
public final class SecurityLogic
{
    /**
     * Each flag is its own bit, so one security byte can carry several at once; each is* test
     * checks exactly one.
     */
    static final byte SKEY_DIGEST = 0x01;
    static final byte SKEY_ENCRYPTION = 0x02;
    static final byte MKEY_DIGEST = 0x04;
    static final byte MKEY_ENCRYPTION = 0x08;
    /**
     * A bit of its own, independent of MKEY_DIGEST.
     */
    static final byte MKEY_MAC_HEADER = 0x10;

    public static boolean isSKeyDigest(byte sec) { return (sec & SKEY_DIGEST) != 0; }

    public static boolean isSKeyEncryption(byte sec) { return (sec & SKEY_ENCRYPTION) != 0; }

    public static boolean isMKeyDigest(byte sec) { return (sec & MKEY_DIGEST) != 0; }

    public static boolean isMKeyEncryption(byte sec) { return (sec & MKEY_ENCRYPTION) != 0; }

    public static boolean isMKeyMacHeader(byte sec) { return (sec & MKEY_MAC_HEADER) != 0; }

    /**
     * The security a secure frame starts with: the body is mac'd and encrypted with the session key.
     */
    public static byte getQueryAttribs() { return SKEY_DIGEST | SKEY_ENCRYPTION; }
}
