/*
 * Writes values to a DataOutput as a one-byte type code followed by the DataOutput encoding of the
 * value, using the same codes TypedInputStream reads. writeObject picks the typed write from the
 * value's runtime class. writeString chooses among three codes so that null and empty strings are
 * sent as a code with no payload.
 */
package progress.message.util;

import java.io.DataOutput;
import java.io.IOException;

public class TypedOutputStream {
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
    
	private DataOutput output = null;
	
	public TypedOutputStream(DataOutput out) {
		output = out;
	}
	
	public void writeBoolean(boolean b) throws IOException {
		output.writeByte(BOOLEAN_TYPE);
		output.writeBoolean(b);
	}

	public void writeByte(byte b) throws IOException {
		output.writeByte(BYTE_TYPE);
		output.writeByte(b);
	}

	/**
	 * Writes the array length as an int before the bytes, which TypedInputStream uses to size or
	 * skip the payload.
	 */
	public void writeBytes(byte[] bytebuf) throws IOException {
		output.writeByte(BYTES_TYPE);
		output.writeInt(bytebuf.length);
		output.write(bytebuf);
	}
	 
	/**
	 * Only the slice of length len starting at offset is sent, and len is written as its length,
	 * so the reader sees it as a whole array.
	 */
	public void writeBytes(byte[] bytebuf, int offset, int len) throws IOException {
		output.writeByte(BYTES_TYPE);
		output.writeInt(len);
		output.write(bytebuf, offset, len);
	}

	public void writeChar(char ch) throws IOException {
		output.writeByte(CHAR_TYPE);
		output.writeChar(ch);
	}

	public void writeDouble(double d) throws IOException {
		output.writeByte(DOUBLE_TYPE);
		output.writeDouble(d);
	}

	public void writeFloat(float f) throws IOException {
		output.writeByte(FLOAT_TYPE);
		output.writeFloat(f);
	}

	public void writeInt(int i) throws IOException {
		output.writeByte(INT_TYPE);
		output.writeInt(i);
	}

	public void writeLong(long l) throws IOException {
		output.writeByte(LONG_TYPE);
		output.writeLong(l);
	}

	/**
	 * A null value matches no instanceof test and so, like any unsupported type, throws
	 * EMessageFormatException.
	 */
	public void writeObject(Object value) throws IOException, EMessageFormatException {
		if( value instanceof java.lang.Boolean )
			writeBoolean(((Boolean)value).booleanValue());
		else if( value instanceof java.lang.Byte )
			writeByte(((Byte)value).byteValue());
		else if( value instanceof byte[] )
			writeBytes((byte[])value);
		else if( value instanceof java.lang.Character )
			writeChar(((Character)value).charValue());
		else if( value instanceof java.lang.Double )
			writeDouble(((Double)value).doubleValue());
		else if( value instanceof java.lang.Float )
			writeFloat(((Float)value).floatValue());
		else if( value instanceof java.lang.Integer )
			writeInt(((Integer)value).intValue());
		else if( value instanceof java.lang.Long )
			writeLong(((Long)value).longValue());
		else if( value instanceof java.lang.Short )
			writeShort(((Short)value).shortValue());
		else if( value instanceof java.lang.String )
			writeString((String)value);
    else
			throw new EMessageFormatException(""); //$NON-NLS-1$
	}
	
	public void writeShort(short s) throws IOException {
		output.writeByte(SHORT_TYPE);
		output.writeShort(s);
	}
	
	/**
	 * Non-empty strings go through writeUTF, which writes a two-byte length before the modified
	 * UTF-8 bytes and throws UTFDataFormatException when they exceed 65535 bytes.
	 */
	public void writeString(String s) throws IOException {
    if (s == null) {
      this.output.writeByte(NULL_TYPE);
    } else if (s.length() == 0) {
			this.output.writeByte(EMPTY_STRING_TYPE);
    } else {
      this.output.writeByte(STRING_TYPE);
      this.output.writeUTF(s);
    }
	}
}
