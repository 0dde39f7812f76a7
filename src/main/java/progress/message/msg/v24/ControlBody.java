package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.msg.IQueueFlowControlHandle;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.prAccessor;

/**************************************************************************
 *
 * This class defines the mgram body for the queue flow control mgram
 * types 18 and 19.
 *
 * This body for these types of mgrams contains both a routing bit and
 * the queue name.
 *
 *
 */
final class ControlBody extends MgramBody implements IQueueFlowControlHandle
{
    /**
     * dirty marks encoded as stale. It starts true, so the first sync builds the encoding.
     */
    private boolean   flowRoutingBit;
    private boolean   dirty;
    /**
     * encoded holds one routing byte followed by destinationBytes.
     */
    private byte[]    encoded;
    private byte[]    destinationBytes;
    private String    flowDestination;


    /**
     * Default constructor
     *
     * @param  argmgram  the mgram that owns this body
     */

    public ControlBody(Mgram argmgram)
      {
        super(argmgram);
        flowRoutingBit   = false;
        dirty            = true;
        encoded          = null;
        destinationBytes = null;
        flowDestination  = null;
      }


    /**
     * Returns the string decoded once in readFrom, not a fresh decode.
     */
    public String getFlowDestination() throws UTFDataFormatException
      {
        return flowDestination;
      }


    public boolean getFlowRoutingBit()
      {
        return flowRoutingBit;
      }

    public IQueueFlowControlHandle getQueueFlowControlHandle() {
      return this;
    }


    /**
     * Read the body from the specified InputStream
     *
     * @param  is  the input stream that contains the byte array
     *
     * @exception IOException      Occurs when a problem reading the stream
     * @exception EMgramFormatError since the base mgram includes checksum
     *                             data, this exception can occur if a checksum
     *                             error occurs
     */

    void readFrom(InputStream is)
           throws IOException, EMgramFormatError
      {
        switch (mgram.getType())
          {
            case 18 :
            case 19 :
              {
                // Any positive byte means true. Zero, and negative bytes such as 0x80 (-128), read
                // as false.
                flowRoutingBit = StreamUtil.readByte(is) > 0;
                destinationBytes = StreamUtil.readUTFString(is);
                flowDestination = StringUtil.UTFToString(destinationBytes, 0);
                dirty = true;
              }
            break;

            default :
                // Only types 18 and 19 carry this body. Any other type fails with a runtime
                // EAssertFailure.
                throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
          }

      }


    public int length()
    {
        // destinationBytes is only set by readFrom, so length, sync and the writers need a
        // body that has been read.
        return 1 + destinationBytes.length;
    }


    /**
     * Encode the routing bit and the destination if they changed.
     */

    void sync()
      {
        // Re-encoding happens only after readFrom has marked the data changed.
        if (dirty)
          {
            encoded = new byte[1 + destinationBytes.length];
            encoded[0] = (byte)(flowRoutingBit ? 1 : 0);
            System.arraycopy(destinationBytes, 0, encoded, 1, destinationBytes.length);
            dirty = false;
          }
      }


    /**
     * Return a copy of the encoded body bytes
     *
     * @return the encoded body
     */

    byte[] toByteArray()
      {
        sync();
        // A copy is returned so callers cannot alter the cached encoding.
        byte[] bufferBack = new byte[encoded.length];
        System.arraycopy(encoded, 0, bufferBack, 0, encoded.length);
        return bufferBack;
      }


    /**
     * Write the encapsulated data into the specified output stream
     *
     * @param  os  the output stream to write to
     *
     * @exception  IOException  if a problem occured writing the stream
     */

    void writeTo(OutputStream os)
           throws IOException
      {
        sync();
        os.write(encoded);
      }
}
