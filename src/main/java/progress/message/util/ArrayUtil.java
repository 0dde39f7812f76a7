package progress.message.util;

/**
 * The byte array counterpart of StreamUtil: all multi-byte values are big-endian.
 */
public class ArrayUtil {

    public static short readShort(byte[] b, int off) {
	return (short)((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
    }

    public static int readInt(byte[] b, int off) {
	return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    public static long readLong(byte[] b, int off) {
	// The low int is masked so its sign does not fill the top 32 bits: a low half of 0x80000000
	// stays 0x0000000080000000.
	return (long)readInt(b, off) << 32 | (readInt(b, off + 4) & 0xFFFFFFFFL);
    }

    /**
     * Six bytes fill the low 48 bits and the top 16 stay zero.
     */
    public static long read6ByteLong(byte[] b, int off) {
	// Masking the short keeps bytes FF FF from setting the top 16 bits.
	return (long)(readShort(b, off) & 0xFFFF) << 32 | (readInt(b, off + 2) & 0xFFFFFFFFL);
    }

    public static void writeShort(byte[] b, int off, short v) {
	b[off] = (byte)(v >> 8);
	b[off + 1] = (byte)v;
    }

    public static void writeInt(byte[] b, int off, int v) {
	writeShort(b, off, (short)(v >> 16));
	writeShort(b, off + 2, (short)v);
    }

    public static void writeLong(byte[] b, int off, long v) {
	writeInt(b, off, (int)(v >> 32));
	writeInt(b, off + 4, (int)v);
    }

    /**
     * Only the low 48 bits of v are written; the top 16 are dropped.
     */
    public static void write6ByteLong(byte[] b, int off, long v) {
	writeShort(b, off, (short)(v >> 32));
	writeInt(b, off + 2, (int)v);
    }

    /**
     * The var address format: a 2-byte count, then each int in 4 bytes.
     */
    public static byte[] IntToByte(int[] v) {
	// The count takes 16 bits, so v.length must stay below 65536. Example: {1} gives 00 01 00 00
	// 00 01.
	byte[] b = new byte[2 + 4 * v.length];
	writeShort(b, 0, (short)v.length);
	for (int i = 0; i < v.length; i++)
	    writeInt(b, 2 + 4 * i, v[i]);
	return b;
    }
}
