package progress.message.util;

import java.io.UTFDataFormatException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility methods related to Java strings and their manipulation.
 */

public class StringUtil {

    public static byte[] JToCStr(String str) {
	int l = str.length();
	byte b[] = new byte[l + 1];
	str = new StringBuffer(String.valueOf(str)).append("\u0000").toString();
	str.getBytes(0, l, b, 0);
	b[l] = 0;
	return b;
    }

    /**
     * This method converts a Java String to an array of bytes.  It keeps only the lower
     * 8 bits of each 16-bit Unicode character in a Java String.
     *
     * @param   str     the String to convert to an array of bytes
     * @return  a byte array containing all of the String's original 8 bit data.
     */
    public static byte[] StrToArray(String str) {
	byte byteArray[] = new byte[str.length()];

	str.getBytes(0, str.length(), byteArray, 0);

	return(byteArray);
    }

    /**
     * Returns a string converted from UTF.
     *
     * @param u the UTF to convert to a string
     * @param o the offset of the two-byte length prefix in u
     * @return  the converted string from UTF
     */
    public static String UTFToString(byte[] u, int o)
	throws UTFDataFormatException {
	try {

	    int i = 0;
	    int l = ((u[o++] & 0xFF) << 8) | (u[o++] & 255);
	    char c[] = new char[l];
	    int n = 0;
	    while (n < l) {

		byte b = u[o++];

		switch ((b >>> 4) & 0xF) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		    n++;
		    c[i++] = (char)b;
		    break;

		case 12:
		case 13: {
		    n += 2;
		    if (n > l) {
			throw new UTFDataFormatException();
		    }
		    byte b2 = u[o++];
		    if ((b2 & 0xC0) != 128) {
			throw new UTFDataFormatException();
		    }
		    c[i++] = (char)(((b & 0x1F) << 6) | (b2 & 0x3F));
		    break;
		}

		case 14: {
		    n += 3;
		    if (n > l) {
			throw new UTFDataFormatException();
		    }
		    byte b2 = u[o++];
		    byte b3 = u[o++];
		    if (((b2 & 0xC0) != 128) || ((b3 & 0xC0) != 128)) {
			throw new UTFDataFormatException();
		    }
		    c[i++] = (char)(((b & 0xF) << 12) | ((b2 & 0x3F) << 6) | (b3 & 0x3F));
		    break;
		}

		default:
		    throw new UTFDataFormatException();
		}
	    }

	    return new String(c, 0, i);
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw new UTFDataFormatException();
	}
    }

    /**
     * This method takes a host name and converts it to a long.  This is
     * a unique representation of a host/port pair.
     * <P>
     *
     * @param    hostname   the hostname
     * @return   a long representation of the supplied host
     */
    public static long hostToLong(String hostname)
	throws UnknownHostException {

	long convertedHost = 0;
	int port = 2506;

	int portOffset = hostname.lastIndexOf(":");

	if (portOffset >= 0) {

	    port = Integer.parseInt(hostname.substring(portOffset + 1));
	    hostname = hostname.substring(0, portOffset);
	}

	if (hostname.equals("localhost")) {

	    hostname = InetAddress.getLocalHost().getHostAddress();
	}

	byte hostByte[] = InetAddress.getByName(hostname).getAddress();

	convertedHost = (hostByte[0] & (long)0xFF) << 56 | (hostByte[1] & (long)0xFF) << 48 | (hostByte[2] & (long)0xFF) << 40 | (hostByte[3] & (long)0xFF) << 32 | (port & (long)0xFFFF);

	return convertedHost;
    }

    /**
     * Return the the length of this string as UTF.
     */
    public static int lengthUTF(String s) {

	int l = s.length();
	int n = 0;
	for (int i = 0; i < l; i++) {
	    char c = s.charAt(i);
	    if ((c >= 0x1) && (c <= 0x7F)) {
		n++;
	    } else {
		if (c > 0x7FF) {
		    n += 3;
		} else {
		    n += 2;
		}
	    }
	}

	return n + 2;
    }

    /**
     * Converts a string to a UTF byte array.
     *
     * @param s the string to convert to UTF
     *
     * @return the UTF converted bytes
     */
    public static byte[] stringToUTF(String s) throws UTFDataFormatException {

	int l = s.length();
	int n = 0;
	for (int i = 0; i < l; i++) {
	    char c = s.charAt(i);
	    if ((c >= 0x1) && (c <= 0x7F)) {
		n++;
	    } else {
		if (c > 0x7FF) {
		    n += 3;
		} else {
		    n += 2;
		}
	    }
	}
	if (n > 65535) {
	    throw new UTFDataFormatException(new StringBuffer("String too long: ").append(s).toString());
	}

	byte u[] = new byte[n + 2];
	int i = 0;
	u[i++] = (byte)((n >>> 8) & 0xFF);
	u[i++] = (byte)(n & 0xFF);
	for (int j = 0; j < l; j++) {

	    char c = s.charAt(j);
	    if ((c >= 0x1) && (c <= 0x7F)) {
		u[i++] = (byte)c;
	    } else {
		if (c > 0x7FF) {
		    u[i++] = (byte)(0xE0 | ((c >> 12) & 0xF));
		    u[i++] = (byte)(0x80 | ((c >> 6) & 0x3F));
		    u[i++] = (byte)(0x80 | (c & 0x3F));
		} else {
		    u[i++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
		    u[i++] = (byte)(0x80 | (c & 0x3F));
		}
	    }
	}
	return u;
    }
}
