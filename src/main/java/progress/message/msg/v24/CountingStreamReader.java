/*
 * Reads values from an InputStream through StreamUtil and adds each value's size to a running byte
 * count. Callers read the total with getCounter, add bytes read by other means with
 * incrementCounter, and clear it with resetCounter.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;

import progress.message.util.StreamUtil;

final class CountingStreamReader {
  /**
   * This is an int, so a total beyond Integer.MAX_VALUE wraps to a negative number.
   */
  private int byteCount = 0;

  public int getCounter() {
    return byteCount;
  }

  public void incrementCounter(int count) {
    this.byteCount += count;
  }

  public long read6ByteLong(InputStream is) throws IOException {
    // The count is raised before the read, so a read that throws still adds its 6 bytes.
    this.byteCount += 6;
    return StreamUtil.read6ByteLong(is);
  }

  public byte readByte(InputStream is) throws IOException {
    this.byteCount += 1;
    return StreamUtil.readByte(is);
  }

  public void readBytes(InputStream is, byte[] buf, int start, int numBytes) throws IOException {
    // keep track of comm counters
    this.byteCount += numBytes;
    StreamUtil.readBytes(is, buf, start, numBytes);
  }

  public int readInt(InputStream is) throws IOException {
    this.byteCount += 4;
    return StreamUtil.readInt(is);
  }

  public long readLong(InputStream is) throws IOException {
    this.byteCount += 8;
    return StreamUtil.readLong(is);
  }

  public short readShort(InputStream is) throws IOException {
    this.byteCount += 2;
    return StreamUtil.readShort(is);
  }

  public byte[] readUTFString(InputStream is) throws IOException {
    byte[] b = StreamUtil.readUTFString(is);
    // The count is raised after the read, by the returned array's length, so a failed read adds
    // nothing.
    this.byteCount += b.length;
    return b;
  }

  public void resetCounter() {
    this.byteCount = 0;
  }

}
