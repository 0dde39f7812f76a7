package progress.message.util;

/**
 * Hex dumps for debug output.
 */
public class Hex {

    /**
     * Two lower-case hex digits per byte, with no separator.
     */
    public static String toString(byte[] b) {
	StringBuffer sb = new StringBuffer(b.length * 2);
	for (int i = 0; i < b.length; i++)
	    sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
	return sb.toString();
    }
}
