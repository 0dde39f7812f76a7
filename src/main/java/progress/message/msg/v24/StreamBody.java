package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.util.ArrayUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.prAccessor;

/**************************************************************************
 *
 * This class defines an acknowledgement body that carries only a
 * 6-byte tracking number.
 *
 *
 */
final class StreamBody extends MgramBody implements IAckHandle
{
    /**
     * The tracking number is stored in exactly 6 bytes.
     */
    private static final int TRACKING_SIZE = 6;
    private long  trackingNumber;
    /**
     * Allocated by the constructor and again by readFrom. setTrackingNumber writes into it.
     */
    private byte[] encoded;

    public StreamBody(Mgram argmgram)
      {
        super(argmgram);
        trackingNumber = 0L;
        encoded = new byte[TRACKING_SIZE];
      }

    public IAckHandle getAckHandle() {
      return this;
    }


    /**
     * This body supports only the tracking number. Client ID and error accessors throw
     * EAssertFailure, so generic IAckHandle code must not call them here.
     */
    public long getClientID()
      {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
      }


    public short getErr()
      {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
      }


    /**
     * Get the bytes which encoded this body
     *
     * @return byte array which represents this body
     */
    byte[] getEncodedBytes()
      {
        sync();
        return encoded;
      }


    public long getTrackingNumber()
      {
        return trackingNumber;
      }

    /**
     * Read the tracking number from the stream.
     *
     * @param  is  the input stream to read from
     */
    void readFrom(InputStream is) throws IOException, EMgramFormatError
      {
        encoded = new byte[TRACKING_SIZE];
        StreamUtil.readBytes(is, encoded, 0, TRACKING_SIZE);
        // Decodes the 6 bytes just read into the long.
        trackingNumber = ArrayUtil.read6ByteLong(encoded, 0);
      }


    public void setClientID(long newValue)
      {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
      }


    public void setErr(short newValue)
      {
        throw new EAssertFailure(prAccessor.getString("INVALID_OPERATION"));
      }


    public void setTrackingNumber(long newValue)
      {
        // encoded is kept in step here, which is why sync has nothing to do.
        trackingNumber = newValue;
        // store in our encoded
        ArrayUtil.write6ByteLong(encoded, 0, trackingNumber);
      }


    void sync()
      {
      }


    byte[] toByteArray()
      {
        sync();
        // A fresh 6-byte copy is returned, so callers cannot alter encoded.
        byte[] result = new byte[TRACKING_SIZE];
        System.arraycopy(encoded, 0, result, 0, TRACKING_SIZE);
        return result;
      }


    /**
     * Write the encoded tracking number to the stream.
     *
     * @param  os  the output stream to write to
     */
    void writeTo(OutputStream os) throws IOException
      {
        sync();
        os.write(encoded);
      }
}
