/*
 * Reads values from a DataInput in which each value is a one-byte type code followed by its
 * payload, in the form TypedOutputStream writes them. Every read method peeks the code into
 * pendingType through peekType and clears it only after matching a case it accepts. So a read that
 * throws on a code it does not accept leaves that code pending, and another read method can then
 * consume the same value. Accepted cases convert where they can: narrower integer codes widen,
 * STRING_TYPE payloads are parsed, and in the methods that list them the empty and null markers
 * map to false, zero, the null character or an empty string.
 */
package progress.message.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class TypedInputStream {
	static final int BOOLEAN_TYPE = 0;
	static final int BYTE_TYPE = 1;
	static final int  SHORT_TYPE = 2;
	static final int CHAR_TYPE = 3;
	static final int INT_TYPE = 4;
	static final int LONG_TYPE = 5;
	static final int FLOAT_TYPE = 6;
	static final int DOUBLE_TYPE = 7;
	static final int STRING_TYPE = 8;
	static final int BYTES_TYPE = 9;
  static final int EMPTY_STRING_TYPE = 10;
  static final int NULL_TYPE = 11;
    
	/**
	 * Holds a type code already read from input but not yet consumed, or -1 when the next byte of
	 * input is a type code.
	 */
	private int pendingType = -1;
	private DataInput input = null;
	
	public TypedInputStream(DataInput in) {
		input = in;
	}
	
	private void clearPendingType() {
		pendingType = -1;
	}
	
	/**
	 * Reads a new code only when none is pending, so repeated peeks between reads never consume
	 * extra bytes.
	 */
	private int peekType() throws IOException {
		if (pendingType == -1)
			pendingType = input.readByte();
		return pendingType;
	}
	
	private byte[] readByteArray(int len) throws IOException {
		if (len < 0)
			throw new IOException("Invalid byte array length found in stream");
		// Copies in pieces of at most 8192 bytes so the buffers grow with the bytes actually read,
		// not with the declared length; for len 20000 the loop reads 8192, 8192 and 3616 bytes,
		// and len 0 skips the loop and returns an empty array.
		int chunkSize = Math.min(len, 8192);
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
		byte[] chunk = new byte[chunkSize];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			input.readFully(chunk, 0, n);
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	public boolean readBoolean() throws IOException, EMessageFormatException {
		switch (peekType()) {
		case BOOLEAN_TYPE:
			clearPendingType();
			return input.readBoolean();
		case STRING_TYPE:
			clearPendingType();
			// The code is cleared before parsing; Boolean.valueOf yields true only for "true" in
			// any letter case, so "yes" reads as false.
			return (Boolean.valueOf(input.readUTF())).booleanValue();
  case EMPTY_STRING_TYPE:
		case NULL_TYPE:
			clearPendingType();
			return false;
		default:
			throw new EMessageFormatException("");
		}
	}
	
	public byte readByte() throws IOException, EMessageFormatException {
		switch (peekType()) {
		case BYTE_TYPE:
			clearPendingType();
			return input.readByte();
		case STRING_TYPE:
			clearPendingType();
			return (Byte.valueOf(input.readUTF())).byteValue();
  case EMPTY_STRING_TYPE:
		case NULL_TYPE:
			clearPendingType();
			return (byte)0x00;
		default:
			throw new EMessageFormatException("");
		}
	}
	
	/**
	 * Accepts only BYTES_TYPE and fills bytebuf from its start, returning how many bytes were
	 * copied.
	 */
	public int readBytes(byte[] bytebuf) throws IOException, EMessageFormatException {
		switch (peekType()) {
		case BYTES_TYPE:
			clearPendingType();
			int len = input.readInt();
			if (len < 0)
				throw new IOException("Invalid byte array length found in stream");
			// Copies the smaller of the declared length and the buffer size; with len 10 and a
			// 4-byte buffer, 4 bytes are copied and 6 are skipped.
			int cp = bytebuf.length > len ? len : bytebuf.length;
			input.readFully(bytebuf, 0, cp);
			//if we were given a buffer smaller than what was sent,
			//throw away extra
			input.skipBytes(len - cp);
			return cp;
		default:
			throw new EMessageFormatException("");
		}
	}
	
	public char readChar() throws IOException, EMessageFormatException {
		switch (peekType()) {
		case CHAR_TYPE:
			clearPendingType();
			return input.readChar();
		case STRING_TYPE:
			//an empty string yields the null character
			clearPendingType();
			String s = input.readUTF();
			if (s.length() == 0)
				return (char)0x0000;
			// Only the first character is kept, so "ab" reads as 'a'.
			return s.charAt(0);
  case EMPTY_STRING_TYPE:
		case NULL_TYPE:
			clearPendingType();
			return (char)0x0000;
		default:
			throw new EMessageFormatException("");
		}
	}
	
	public double readDouble() throws IOException, EMessageFormatException {
		switch (peekType()) {
		case FLOAT_TYPE:
			clearPendingType();
			// A float payload is widened to double, so 0.1f reads as 0.10000000149011612; the
			// empty and null markers are not accepted by this method.
			return new Float(input.readFloat()).doubleValue();
		case DOUBLE_TYPE:
			clearPendingType();
			return input.readDouble();
		case STRING_TYPE:
			clearPendingType();
			return (Double.valueOf(input.readUTF())).doubleValue();
		default:
			throw new EMessageFormatException("");
		}
	}
	
	public float readFloat() throws IOException, EMessageFormatException {
		switch (peekType()) {
		case FLOAT_TYPE:
			clearPendingType();
			return input.readFloat();
		case STRING_TYPE:
			clearPendingType();
			return (Float.valueOf(input.readUTF())).floatValue();
		default:
			throw new EMessageFormatException("");
		}
	}

	/**
	 * Byte and short payloads are sign-extended; LONG_TYPE is not accepted, so a value written as
	 * a long must be read with readLong or readObject.
	 */
	public int readInt() throws IOException, EMessageFormatException {
		switch (peekType()) {
		case BYTE_TYPE:
			clearPendingType();
			return input.readByte();
		case SHORT_TYPE:
			clearPendingType();
			return input.readShort();
		case INT_TYPE:
			clearPendingType();
			return input.readInt();
		case STRING_TYPE:
			clearPendingType();
			return (Integer.valueOf(input.readUTF())).intValue();
		default:
			throw new EMessageFormatException("");
		}
	}
	
	public long readLong() throws IOException, EMessageFormatException {
		switch (peekType()) {
		case BYTE_TYPE:
			clearPendingType();
			return input.readByte();
		case SHORT_TYPE:
			clearPendingType();
			return input.readShort();
		case INT_TYPE:
			clearPendingType();
			return input.readInt();
		case LONG_TYPE:
			clearPendingType();
			return input.readLong();
		case STRING_TYPE:
			clearPendingType();
			return (Long.valueOf(input.readUTF())).longValue();
		default:
			throw new EMessageFormatException("");
		}
	}
	
	/**
	 * Returns a boxed value matching the type code; an unknown code throws IOException rather than
	 * EMessageFormatException and stays pending.
	 */
	public Object readObject() throws IOException {
		switch (peekType()) {
		case BOOLEAN_TYPE:
			clearPendingType();
			return new Boolean(input.readBoolean());
		case BYTE_TYPE:
			clearPendingType();
			return new Byte(input.readByte());
		case SHORT_TYPE:
			clearPendingType();
			return new Short(input.readShort());
		case CHAR_TYPE:
			clearPendingType();
			return new Character(input.readChar());
		case INT_TYPE:
			clearPendingType();
			return new Integer(input.readInt());
		case LONG_TYPE:
			clearPendingType();
			return new Long(input.readLong());
		case FLOAT_TYPE:
			clearPendingType();
			return new Float(input.readFloat());
		case DOUBLE_TYPE:
			clearPendingType();
			return new Double(input.readDouble());
		case STRING_TYPE:
			clearPendingType();
			return input.readUTF();
		case BYTES_TYPE:
			clearPendingType();
			// The length comes straight from the stream and is checked in readByteArray, which
			// rejects negative values.
			return readByteArray(input.readInt());
  // Both markers return "", so a null string written by writeString comes back as an empty string.
  case EMPTY_STRING_TYPE:
		case NULL_TYPE:
			clearPendingType();
			return "";
		default:
			throw new IOException("Unexpected type code found in stream");
		}
	}
	
	public short readShort() throws IOException, EMessageFormatException {
		switch( peekType() ) {
		case BYTE_TYPE:
			clearPendingType();
			return (short) input.readByte();
		case SHORT_TYPE:
			clearPendingType();
			return input.readShort();
		case STRING_TYPE:
			clearPendingType();
			return (Short.valueOf(input.readUTF())).shortValue();
		default:
			throw new EMessageFormatException("");
		}
	}
	
	/**
	 * Any primitive code is rendered with String.valueOf; BYTES_TYPE is not accepted.
	 */
	public String readString() throws IOException, EMessageFormatException {
		switch (peekType()) {
		case BOOLEAN_TYPE:
			clearPendingType();
			return String.valueOf(input.readBoolean());
		case BYTE_TYPE:
			clearPendingType();
			return String.valueOf(input.readByte());
		case SHORT_TYPE:
			clearPendingType();
			return String.valueOf(input.readShort());
		case CHAR_TYPE:
			clearPendingType();
			return String.valueOf(input.readChar());
		case INT_TYPE:
			clearPendingType();
			return String.valueOf(input.readInt());
		case LONG_TYPE:
			clearPendingType();
			return String.valueOf(input.readLong());
		case FLOAT_TYPE:
			clearPendingType();
			return String.valueOf(input.readFloat());
		case DOUBLE_TYPE:
			clearPendingType();
			return String.valueOf(input.readDouble());
		case STRING_TYPE:
			clearPendingType();
			return input.readUTF();
  case EMPTY_STRING_TYPE:
		case NULL_TYPE:
			clearPendingType();
			return "";
		default:
			throw new EMessageFormatException("");
		}
	}
}
