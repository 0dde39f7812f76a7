/*
 * Writes values to a DataOutput as a one-byte type code followed by the value's DataOutput
 * encoding, using the codes StreamMessageInputStream reads. Null values get a separate NULL_TYPE
 * code with no payload through writeNull. writeString always writes STRING_TYPE, so an empty
 * string is sent as a zero-length UTF payload rather than as a code of its own. writeObject
 * dispatches on the value's runtime class.
 */
package progress.message.util.jclient;

import java.io.DataOutput;
import java.io.IOException;

import javax.jms.MessageFormatException;

public class StreamMessageOutputStream {
  static final int BOOLEAN_TYPE = 0;

  static final int BYTE_TYPE = 1;

  static final int SHORT_TYPE = 2;

  static final int CHAR_TYPE = 3;

  static final int INT_TYPE = 4;

  static final int LONG_TYPE = 5;

  static final int FLOAT_TYPE = 6;

  static final int DOUBLE_TYPE = 7;

  static final int STRING_TYPE = 8;

  static final int BYTES_TYPE = 9;

  static final int NULL_TYPE = 10;

  private DataOutput output = null;

  public StreamMessageOutputStream(DataOutput out) {
    this.output = out;
  }

  public void writeBoolean(boolean b) throws IOException {
    this.output.writeByte(BOOLEAN_TYPE);
    this.output.writeBoolean(b);
  }

  public void writeByte(byte b) throws IOException {
    this.output.writeByte(BYTE_TYPE);
    this.output.writeByte(b);
  }

  /**
   * The int length written before the bytes lets the reader size the array or split it over
   * several readBytes calls.
   */
  public void writeBytes(byte[] bytebuf) throws IOException {
    this.output.writeByte(BYTES_TYPE);
    this.output.writeInt(bytebuf.length);
    this.output.write(bytebuf);
  }

  /**
   * Sends only the slice of length len starting at offset, with len as the declared length.
   */
  public void writeBytes(byte[] bytebuf, int offset, int len)
      throws IOException {
    this.output.writeByte(BYTES_TYPE);
    this.output.writeInt(len);
    this.output.write(bytebuf, offset, len);
  }

  public void writeChar(char ch) throws IOException {
    this.output.writeByte(CHAR_TYPE);
    this.output.writeChar(ch);
  }

  public void writeDouble(double d) throws IOException {
    this.output.writeByte(DOUBLE_TYPE);
    this.output.writeDouble(d);
  }

  public void writeFloat(float f) throws IOException {
    this.output.writeByte(FLOAT_TYPE);
    this.output.writeFloat(f);
  }

  public void writeInt(int i) throws IOException {
    this.output.writeByte(INT_TYPE);
    this.output.writeInt(i);
  }

  public void writeLong(long l) throws IOException {
    this.output.writeByte(LONG_TYPE);
    this.output.writeLong(l);
  }

  /**
   * A null field has no payload; readers map it to null, 0 or an exception depending on the read
   * method.
   */
  public void writeNull() throws IOException {
    this.output.writeByte(NULL_TYPE);
  }

  /**
   * The null test comes after the instanceof tests, which are all false for null, so null reaches
   * writeNull; any other type throws MessageFormatException.
   */
  public void writeObject(Object value) throws IOException, MessageFormatException {
    if (value instanceof java.lang.Boolean)
      writeBoolean(((Boolean) value).booleanValue());
    else if (value instanceof java.lang.Byte)
      writeByte(((Byte) value).byteValue());
    else if (value instanceof byte[])
      writeBytes((byte[]) value);
    else if (value instanceof java.lang.Character)
      writeChar(((Character) value).charValue());
    else if (value instanceof java.lang.Double)
      writeDouble(((Double) value).doubleValue());
    else if (value instanceof java.lang.Float)
      writeFloat(((Float) value).floatValue());
    else if (value instanceof java.lang.Integer)
      writeInt(((Integer) value).intValue());
    else if (value instanceof java.lang.Long)
      writeLong(((Long) value).longValue());
    else if (value instanceof java.lang.Short)
      writeShort(((Short) value).shortValue());
    else if (value instanceof java.lang.String)
      writeString((String) value);
    else if (value == null)
      writeNull();
    else
      throw new MessageFormatException("");
  }

  public void writeShort(short s) throws IOException {
    this.output.writeByte(SHORT_TYPE);
    this.output.writeShort(s);
  }

  /**
   * writeUTF writes a two-byte length before the modified UTF-8 bytes and throws
   * UTFDataFormatException when they exceed 65535 bytes.
   */
  public void writeString(String s) throws IOException {
    this.output.writeByte(STRING_TYPE);
    this.output.writeUTF(s);
  }
}
