/*
 * Reads type-coded values from a DataInput like TypedInputStream, but here code 10 means null and
 * there is no empty-string code, so the two formats cannot be mixed. For a null field, readString
 * and readObject return null, readBytes returns 0, and the other typed reads throw. readBytes can
 * deliver one bytes field over several calls, keeping its progress in bytesInProgress, bytesTotal
 * and bytesConsumed; while a field is in progress, the other typed reads throw
 * MessageFormatException. A read that throws on a code it does not accept leaves that code pending
 * for another read method.
 */
package progress.message.util.jclient;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

import javax.jms.MessageFormatException;

public class StreamMessageInputStream {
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

  private int pendingType = -1;

  private DataInput input = null;

  /**
   * True from the first readBytes call on a bytes field until that field's state is reset.
   */
  private boolean bytesInProgress = false;

  /**
   * Declared length of the bytes field being read, or -1 when none has been started.
   */
  private int bytesTotal = -1;

  /**
   * Bytes of the current field already copied to callers.
   */
  private int bytesConsumed = 0;

  public StreamMessageInputStream(DataInput in) {
    this.input = in;
  }

  private void resetBytesState() {
    this.bytesInProgress = false;
    this.bytesConsumed = 0;
    this.bytesTotal = -1;
  }

  private void clearPendingType() {
    this.pendingType = -1;
  }

  private int peekType() throws IOException {
    if (this.pendingType == -1) {
      this.pendingType = this.input.readByte();
    }
    return this.pendingType;
  }

  /**
   * Same chunked copy as in TypedInputStream: pieces of at most 8192 bytes, and an empty array for
   * length 0.
   */
  private byte[] readByteArray(int len) throws IOException {
    if (len < 0)
      throw new IOException("Invalid byte array length found in stream");
    int chunkSize = Math.min(len, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    byte[] chunk = new byte[chunkSize];
    int remaining = len;
    while (remaining > 0) {
      int n = Math.min(remaining, chunk.length);
      this.input.readFully(chunk, 0, n);
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Only BOOLEAN_TYPE and STRING_TYPE are accepted; unlike TypedInputStream, a null field throws
   * instead of reading as false.
   */
  public boolean readBoolean() throws IOException, MessageFormatException {
    if (this.bytesInProgress)
      throw new MessageFormatException("");
    switch (peekType()) {
    case BOOLEAN_TYPE:
      clearPendingType();
      return this.input.readBoolean();
    case STRING_TYPE:
      clearPendingType();
      return (Boolean.valueOf(this.input.readUTF())).booleanValue();
    default:
      throw new MessageFormatException("");
    }
  }

  public byte readByte() throws IOException, MessageFormatException {
    if (this.bytesInProgress)
      throw new MessageFormatException("");
    switch (peekType()) {
    case BYTE_TYPE:
      clearPendingType();
      return this.input.readByte();
    case STRING_TYPE:
      clearPendingType();
      return (Byte.valueOf(this.input.readUTF())).byteValue();
    default:
      throw new MessageFormatException("");
    }
  }

  /**
   * A call that copies fewer bytes than the buffer holds resets the state, and a call that finds
   * bytesConsumed equal to bytesTotal resets it and returns -1. With a 10-byte field and a 4-byte
   * buffer the calls return 4, 4 and 2, and the call after that reads the next field's type code;
   * with an 8-byte field they return 4, 4 and then -1.
   */
  public int readBytes(byte[] bytebuf) throws IOException,
      MessageFormatException {
    if (this.bytesTotal == this.bytesConsumed && this.bytesTotal != -1) {
      resetBytesState();
      return -1;
    }
    if (!this.bytesInProgress) {
      this.bytesInProgress = true;
      switch (peekType()) {
      case BYTES_TYPE:
        clearPendingType();
        this.bytesTotal = this.input.readInt();
        if (this.bytesTotal < 0) {
          resetBytesState();
          throw new IOException("Invalid byte array length found in stream");
        }
        // The first copy is the smaller of the field length and the buffer size; a field of length
        // 0 read into a non-empty buffer returns 0 and resets the state.
        int totalcp = bytebuf.length > this.bytesTotal ? this.bytesTotal
            : bytebuf.length;
        if (totalcp < bytebuf.length)
          resetBytesState();
        this.input.readFully(bytebuf, 0, totalcp);
        this.bytesConsumed = totalcp;
        return this.bytesConsumed;
      // A null field returns 0 bytes and clears bytesInProgress.
      case NULL_TYPE:
        clearPendingType();
        resetBytesState();
        return 0;
      default:
        resetBytesState();
        // The state is reset but the code stays pending, so another read method can still consume
        // the value.
        throw new MessageFormatException("");
      }
    } else {
      // Continues the field with the smaller of the remaining bytes and the buffer size.
      int currcp = bytebuf.length > this.bytesTotal - this.bytesConsumed ? this.bytesTotal
          - this.bytesConsumed
          : bytebuf.length;
      if (currcp < bytebuf.length)
        resetBytesState();
      this.input.readFully(bytebuf, 0, currcp);
      this.bytesConsumed += currcp;
      return currcp;
    }
  }

  public char readChar() throws IOException, MessageFormatException {
    if (this.bytesInProgress)
      throw new MessageFormatException("");
    switch (peekType()) {
    case CHAR_TYPE:
      clearPendingType();
      return this.input.readChar();
    // Only the first character of the string is kept, and an empty string yields the null
    // character.
    case STRING_TYPE:
      clearPendingType();
      String s = this.input.readUTF();
      if (s.length() == 0)
        return (char) 0x0000;
      return s.charAt(0);
    default:
      throw new MessageFormatException("");
    }
  }

  public double readDouble() throws IOException, MessageFormatException {
    if (this.bytesInProgress)
      throw new MessageFormatException("");
    switch (peekType()) {
    case FLOAT_TYPE:
      clearPendingType();
      // A float payload is widened to double, e.g. 0.1f reads as 0.10000000149011612.
      return new Float(this.input.readFloat()).doubleValue();
    case DOUBLE_TYPE:
      clearPendingType();
      return this.input.readDouble();
    case STRING_TYPE:
      clearPendingType();
      return (Double.valueOf(this.input.readUTF())).doubleValue();
    default:
      throw new MessageFormatException("");
    }
  }

  public float readFloat() throws IOException, MessageFormatException {
    if (this.bytesInProgress)
      throw new MessageFormatException("");
    switch (peekType()) {
    case FLOAT_TYPE:
      clearPendingType();
      return this.input.readFloat();
    case STRING_TYPE:
      clearPendingType();
      return (Float.valueOf(this.input.readUTF())).floatValue();
    default:
      throw new MessageFormatException("");
    }
  }

  /**
   * Byte and short payloads are sign-extended; LONG_TYPE is not accepted.
   */
  public int readInt() throws IOException, MessageFormatException {
    if (this.bytesInProgress)
      throw new MessageFormatException("");
    switch (peekType()) {
    case BYTE_TYPE:
      clearPendingType();
      return this.input.readByte();
    case SHORT_TYPE:
      clearPendingType();
      return this.input.readShort();
    case INT_TYPE:
      clearPendingType();
      return this.input.readInt();
    case STRING_TYPE:
      clearPendingType();
      return (Integer.valueOf(this.input.readUTF())).intValue();
    default:
      throw new MessageFormatException("");
    }
  }

  public long readLong() throws IOException, MessageFormatException {
    if (this.bytesInProgress)
      throw new MessageFormatException("");
    switch (peekType()) {
    case BYTE_TYPE:
      clearPendingType();
      return this.input.readByte();
    case SHORT_TYPE:
      clearPendingType();
      return this.input.readShort();
    case INT_TYPE:
      clearPendingType();
      return this.input.readInt();
    case LONG_TYPE:
      clearPendingType();
      return this.input.readLong();
    case STRING_TYPE:
      clearPendingType();
      return (Long.valueOf(this.input.readUTF())).longValue();
    default:
      throw new MessageFormatException("");
    }
  }

  public Object readObject() throws IOException {
    switch (peekType()) {
    case BOOLEAN_TYPE:
      clearPendingType();
      return new Boolean(this.input.readBoolean());
    case BYTE_TYPE:
      clearPendingType();
      return new Byte(this.input.readByte());
    case SHORT_TYPE:
      clearPendingType();
      return new Short(this.input.readShort());
    case CHAR_TYPE:
      clearPendingType();
      return new Character(this.input.readChar());
    case INT_TYPE:
      clearPendingType();
      return new Integer(this.input.readInt());
    case LONG_TYPE:
      clearPendingType();
      return new Long(this.input.readLong());
    case FLOAT_TYPE:
      clearPendingType();
      return new Float(this.input.readFloat());
    case DOUBLE_TYPE:
      clearPendingType();
      return new Double(this.input.readDouble());
    case STRING_TYPE:
      clearPendingType();
      return this.input.readUTF();
    case BYTES_TYPE:
      clearPendingType();
      // The length read here is validated in readByteArray, which throws IOException for negative
      // values.
      return readByteArray(this.input.readInt());
    case NULL_TYPE:
      clearPendingType();
      return null;
    default:
      // An unknown code throws IOException, not MessageFormatException, and stays pending.
      throw new IOException("Unexpected type code found in stream");
    }
  }

  /**
   * Accepts byte and short codes only; wider integers are not narrowed.
   */
  public short readShort() throws IOException, MessageFormatException {
    if (this.bytesInProgress)
      throw new MessageFormatException("");
    switch (peekType()) {
    case BYTE_TYPE:
      clearPendingType();
      return (short) this.input.readByte();
    case SHORT_TYPE:
      clearPendingType();
      return this.input.readShort();
    case STRING_TYPE:
      clearPendingType();
      return (Short.valueOf(this.input.readUTF())).shortValue();
    default:
      throw new MessageFormatException("");
    }
  }

  /**
   * Any primitive code is rendered with String.valueOf; BYTES_TYPE throws.
   */
  public String readString() throws IOException, MessageFormatException {
    if (this.bytesInProgress)
      throw new MessageFormatException("");
    switch (peekType()) {
    case BOOLEAN_TYPE:
      clearPendingType();
      return String.valueOf(this.input.readBoolean());
    case BYTE_TYPE:
      clearPendingType();
      return String.valueOf(this.input.readByte());
    case SHORT_TYPE:
      clearPendingType();
      return String.valueOf(this.input.readShort());
    case CHAR_TYPE:
      clearPendingType();
      return String.valueOf(this.input.readChar());
    case INT_TYPE:
      clearPendingType();
      return String.valueOf(this.input.readInt());
    case LONG_TYPE:
      clearPendingType();
      return String.valueOf(this.input.readLong());
    case FLOAT_TYPE:
      clearPendingType();
      return String.valueOf(this.input.readFloat());
    case DOUBLE_TYPE:
      clearPendingType();
      return String.valueOf(this.input.readDouble());
    case STRING_TYPE:
      clearPendingType();
      return this.input.readUTF();
    // A null field reads as null here, while TypedInputStream returns an empty string.
    case NULL_TYPE:
      clearPendingType();
      return null;
    default:
      throw new MessageFormatException("");
    }
  }
}
