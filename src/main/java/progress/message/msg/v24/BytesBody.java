package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IFlowControlHandle;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * The body of a flow control mgram, holding the minimum allowed priority.
 */
final class BytesBody extends MgramBody implements IFlowControlHandle
  {

    /**
     * The body is always exactly one byte. length, toByteArray, writeTo and readFrom all use that
     * single byte.
     */
    private static final int MIN_PRIORITY_LENGTH 
                                                    = 1;
    // store the minumum priority allowed
    private byte minPriority;

    /**
     * Construct a flow control body class for the flow control mgram
     * 
     * @param argimgram the mgram
     */
    public BytesBody(Mgram argimgram)
      {
        super(argimgram);
      }

    /**
     * The body serves as its own flow control handle.
     */
    public IFlowControlHandle getFlowControlHandle()
    {
      return this;
    }


    /**
     * Get the minimum priority allowed for the flow control mgram
     * 
     * @return the minimum priority
     */
    public byte getMinPriority()
      {
        return minPriority;
      }

    /**
     * Read the body of the flow control
     * 
     * @param is the stream for reading
     * 
     * @throws IOException when bad things happen
     * @throws EMgramFormatError when the mgram is incorrect
     */
    void readFrom(InputStream is)
            throws IOException, EMgramFormatError
      {
        // Consumes exactly one byte from the stream.
        minPriority = StreamUtil.readByte(is);
      }

    /**
     * Return the length of the body
     * 
     * @return the length of the body in bytes
     */
    public int length()
      {
        return MIN_PRIORITY_LENGTH;
      }

    /**
     * Set the minimum priority for the mgram
     * 
     * @param newValue the minimum allowed priority value
     */
    public void setMinPriority(byte newValue)
      {
        minPriority = newValue;
      }

    /**
     * Sync the encoded body with its fields
     */
    void sync()
      {
        // no extra stuff to do
      }

    /**
     * Convert the mgram body data to an array of bytes
     * 
     * @return the converted array of bytes
     */
    byte[] toByteArray()
      {
        byte[] result = new byte[1];
        result[0] = minPriority;
        return result;
      }

    /**
     * Write the flow control body to the selected stream
     * 
     * @param os the stream for the write
     * 
     * @throws IOException when bad things happen
     */
    void writeTo(OutputStream os)
            throws IOException
      {
        // write(int) sends the low 8 bits, so a negative priority still goes out as one byte.
        os.write(minPriority);
      }

}
