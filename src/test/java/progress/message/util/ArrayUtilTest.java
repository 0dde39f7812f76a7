/*
 * Checks ArrayUtil's big-endian readers and writers at adjacent offsets in one shared buffer, and
 * the byte layout that IntToByte produces.
 */
package progress.message.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArrayUtilTest {

    @Test
    public void bigEndianRoundTrip() {
	byte[] b = new byte[20];
	ArrayUtil.writeShort(b, 0, (short)-2);
	ArrayUtil.writeInt(b, 2, 0x80000001);
	ArrayUtil.writeLong(b, 6, 0x0102030405060708L);
	// Only the low six bytes are written, so reading them back gives 0xABCDEF012345 without the
	// top 0xFFFF.
	ArrayUtil.write6ByteLong(b, 14, 0xFFFFABCDEF012345L);
	// -2 as a short is 0xFFFE, and big-endian order puts 0xFF first. Likewise b[2] holds the int's
	// high byte 0x80.
	assertEquals((byte)0xFF, b[0]);
	assertEquals((byte)0x80, b[2]);
	assertEquals(1, b[6]);
	assertEquals(8, b[13]);
	assertEquals(-2, ArrayUtil.readShort(b, 0));
	assertEquals(0x80000001, ArrayUtil.readInt(b, 2));
	assertEquals(0x0102030405060708L, ArrayUtil.readLong(b, 6));
	assertEquals(0xABCDEF012345L, ArrayUtil.read6ByteLong(b, 14));
    }

    @Test
    public void intToByteIsCountThenInts() {
	byte[] b = ArrayUtil.IntToByte(new int[] {5, -1, 0x92882920});
	// 14 bytes is a 2-byte count of 3 plus three 4-byte ints. The ints start at offset 2, so the
	// second is at 6 and the third at 10.
	assertEquals(14, b.length);
	assertEquals(3, ArrayUtil.readShort(b, 0));
	assertEquals(-1, ArrayUtil.readInt(b, 6));
	assertEquals(0x92882920, ArrayUtil.readInt(b, 10));
    }
}
