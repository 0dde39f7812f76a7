/*
 * Reads and writes fixed-width integers in big-endian order on raw streams, one byte at a time.
 * Every multi-byte reader is built from readByte, which throws EOFException at end of stream, so a
 * short stream fails rather than yielding a partial value. Java evaluates operands left to right,
 * so the first byte read always lands in the highest position. readUTFString returns the two-byte
 * length prefix together with the body, the layout StringUtil.UTFToString expects at offset 0.
 */
package progress.message.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    /**
     * The six bytes fill bits 47 to 0 and the top 16 bits stay zero, so the result is never
     * negative. Only values from 0 to 2^48-1 survive a round trip through write6ByteLong.
     */
    public static long read6ByteLong(InputStream is) throws IOException {
	return(long)(readByte(is) & 0xFF) << 40 | (long)(readByte(is) & 0xFF) << 32 | (long)(readByte(is) & 0xFF) << 24 | (long)(readByte(is) & 0xFF) << 16 | (long)(readByte(is) & 255) << 8 | (long)(readByte(is) & 0xFF);
    }

    public static byte readByte(InputStream is) throws IOException {
	int b;
	if ((b = is.read()) == -1) {
		throw new EOFException();
	    } else {
	    return(byte)b;
	}
    }

    /**
     * Loops because InputStream.read may return fewer bytes than requested; a length of 0 reads
     * nothing.
     */
    public static void readBytes(InputStream is, byte b[], int offset, int length) throws IOException {
	int c = 0,
	    p = 0;
	while (p < length) {
	    c = is.read(b, offset + p, length - p);
	    if (c == -1) {
		throw new EOFException();
	    }
	    p += c;
	}
	c = 0;
    }

    public static int readInt(InputStream is) throws IOException {
	return(readByte(is) & 0xFF) << 24 | (readByte(is) & 0xFF) << 16 | (readByte(is) & 0xFF) << 8 | readByte(is) & 0xFF;
    }

    public static long readLong(InputStream is) throws IOException {
	return(long)(readByte(is) & 0xFF) << 56 | (long)(readByte(is) & 0xFF) << 48 | (long)(readByte(is) & 0xFF) << 40 | (long)(readByte(is) & 0xFF) << 32 | (long)(readByte(is) & 0xFF) << 24 | (long)(readByte(is) & 0xFF) << 16 | (long)(readByte(is) & 255) << 8 | (long)(readByte(is) & 0xFF);
    }

    /**
     * The first byte is not masked, but the cast to short drops its sign-extended bits: 0xFF, 0x01
     * give 0xFFFFFF01, then short -255.
     */
    public static short readShort(InputStream is) throws IOException {
	return(short)((readByte(is) << 8) | readByte(is) & 0xFF);
    }

    /**
     * The prefix allows 0 to 65535 body bytes, and the array is sized for prefix plus body.
     */
    public static byte[] readUTFString(InputStream is) throws IOException {
	byte l1 = readByte(is);
	byte l2 = readByte(is);
	int l = (l1 & 0xFF) << 8 | (l2 & 0xFF);
	byte u[] = new byte[l + 2];
	u[0] = l1;
	u[1] = l2;
	readBytes(is, u, 2, l);
	return u;
    }

    /**
     * skip may return 0 without reaching end of stream, so one byte is read instead; that either
     * advances or throws EOFException. An n of 0 or less does nothing.
     */
    public static void skip(InputStream is, int n) throws IOException {
	long c = 0;
	if (n > 0) {
	    do {
		long s = is.skip(n - c);
		if (s <= 0) {
		    readByte(is);
		    s = 1;
		}
		c += s;
	    } while (c < n);
	}
    }

    /**
     * Writes only the low 48 bits; higher bits are lost.
     */
    public static void write6ByteLong(long l, OutputStream os) throws IOException {
	os.write((byte)(l >>> 40));
	os.write((byte)(l >>> 32));
	os.write((byte)(l >>> 24));
	os.write((byte)(l >>> 16));
	os.write((byte)(l >>> 8));
	os.write((byte)l);
    }

    public static void writeInt(int i, OutputStream os) throws IOException {
	os.write((byte)(i >>> 24));
	os.write((byte)(i >>> 16));
	os.write((byte)(i >>> 8));
	os.write((byte)i);
    }

    public static void writeLong(long l, OutputStream os) throws IOException {
	os.write((byte)(l >>> 56));
	os.write((byte)(l >>> 48));
	os.write((byte)(l >>> 40));
	os.write((byte)(l >>> 32));
	os.write((byte)(l >>> 24));
	os.write((byte)(l >>> 16));
	os.write((byte)(l >>> 8));
	os.write((byte)l);
    }

    /**
     * The short is sign-extended before the shift, but the byte cast keeps only the low 8 bits.
     * For -255 this writes 0xFF then 0x01.
     */
    public static void writeShort(short i, OutputStream os) throws IOException {
	os.write((byte)(i >>> 8));
	os.write((byte)i);
    }
}
