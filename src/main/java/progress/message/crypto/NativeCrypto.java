/*
 * Declares static native routines that work on caller-owned byte arrays: a size query tells the
 * caller how large a key-schedule, state or context array to allocate, a set_key or init call
 * fills that array, and the encrypt, update and finish calls then read or change it. The result of
 * loading is reported through one static message, which getFailure returns and ok tests.
 */
package progress.message.crypto;

/**
 * NativeCrypto class.
 *
 */
public final class NativeCrypto {

	/**
	 * Library name.
	 */
	private static final String libraryName = "ohcrypto";

	/**
	 * Major version.
	 */
	private static final int majorVersion = 3;

	/**
	 * Minor version.
	 */
	private static final int minorVersion = 0;

	/**
	 * Failure message. A null message implies success.
	 */
	private static String failureMessage = prAccessor.getString("STR037");

	public static native void des_cbc_encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset, byte[] keySchedule, byte[] iv, int direction);

	public static native void des_ecb_encrypt(byte[] in, int inOffset, int len, byte[] out, int outOffset, byte[] keySchedule, int direction);

	/**
	 * Gives the byte length to allocate for the keySchedule array that des_set_key fills and that
	 * both des encrypt calls take.
	 */
	public static native int des_getKeyScheduleSize();

	public static native void des_set_key(byte[] key, byte[] keySchedule);

	/**
	 * Returns the message set when the class is initialised; callers can show it when ok is false.
	 */
	public static String getFailure() {
		return failureMessage;
	}

	public static native int major_version();

	public static native void md5_finish(byte[] context, byte[] out, int outOffset);

	public static native int md5_getContextSize();

	public static native void md5_init(byte[] context);

	public static native void md5_update(byte[] context, byte[] in, int inOffset, int len);

	public static native int minor_version();

	/**
	 * Result mirrors getFailure: true exactly when that method would return null.
	 */
	public static boolean ok() {
		return (failureMessage == null ? true : false);
	}

	public static native void rc4(byte[] in, int inOffset, int len, byte[] out, int outOffset, byte[] state);

	public static native int rc4_getKeyScheduleSize();

	public static native void rc4_set_key(byte[] key, int keyLength, byte[] state);

	public static native void sha1_finish(byte[] context, byte[] out, int outOffset);

	public static native int sha1_getContextSize();

	public static native void sha1_init(byte[] context);

	public static native void sha1_update(byte[] context, byte[] in, int inOffset, int len);
}
