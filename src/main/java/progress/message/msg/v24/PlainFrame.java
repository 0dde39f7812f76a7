package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.IMessageProtection;

/**
 * This class defines the plain (unprotected) frame holding the payload length
 * 
 */
final class PlainFrame extends MgramFrame
  {
    /**
     * Holds the value read from the stream, refreshed from the mgram once its status reaches 3.
     */
    private int payloadLength = 0;
    private static final int INT_SIZE = 4;

    /**
     * Constructs a Plain frame with the specified mgram parent
     * 
     * @param argimgram the parent mgram for the frame
     */
    PlainFrame(Mgram argimgram)
      {
        super(argimgram);
      }

    /**
     * Clone the mgram
     *
     * @param argimgram the cloned mgram container
     * 
     * @return the generated clone object
     * @exception CloneNotSupportedException if there is a problem cloning
     */
    public Object clone(Mgram argimgram) throws CloneNotSupportedException
      {
        return super.clone(argimgram);
      }


    /**
     * Get the length of the message body that follows the frame
     * 
     * @return the message length
     */
    int getMessageLength()
      {
        // At status 3 or above the live payload length is fetched and cached. Below that, or with
        // no mgram, the cached or read value is returned.
        if ((mgram != null) && (mgram.getStatus() >= 3))
          {
            payloadLength = mgram.getPayloadLength();
            return payloadLength;

          }
        else
          {
            return payloadLength;
          }
      }


    /**
     * Return the plain data of this object
     * 
     * @return the plain bytes for the mgram
     */
    MgramFrame withoutProtection()
      {
        return this;
      }


    /**
     * Apply the specified protection to this message
     * 
     * @param mp the protection that will be used for this mgram
     *
     * @return the protected mgram frame
     */
    MgramFrame toSecure(IMessageProtection mp)
      {
        // The new SecureFrame takes this frame as its payload.
        return new SecureFrame(mp, this);
      }


    /** 
     * Read the payload length
     * 
     * @param is the stream for reading the bytes
     * 
     * @throws IOException on read error
     */
    void readFrom(InputStream is)
            throws IOException
      {
        // Reads the 4-byte length and marks the mgram status 2.
        payloadLength = StreamUtil.readInt(is);
        mgram.setStatus(2);
      }


    /**
     * Return the length of the plain frame
     * 
     * @return the length of the frame
     */
    int length()
      {
        // The plain frame is always just the 4-byte payload length.
        return INT_SIZE;
      }


    /**
     * Clone the data of this mgram with the selected container
     *
     * @param argimgram  the object that needs the body linked to
     * 
     * @return a shallow cloned copy of the data
     * @throws CloneNotSupportedException thrown if the class does not implement
     *         interface Cloneable
     */
    public Object shallowClone(Mgram argimgram)
            throws CloneNotSupportedException
      {
        return super.shallowClone(argimgram);
      }


    /**
     * The plain frame has nothing cached to encode, so this method is empty.
     */
    void sync()
      {

      }


    /**
     * Return the bytes of this mgram frame
     * 
     * @return the frame bytes, the payload length
     */
    byte[] toByteArray()
      {
        // Uses the mgram's current payload length directly, not the cached field, so mgram must be
        // set.
        byte[] buf = new byte[INT_SIZE];
        ArrayUtil.writeInt(buf, 0, mgram.getPayloadLength());
        return buf;
      }


    /**
     * Write the header of the protected data to the specified stream. This data
     * should be unencrypted payload length data.
     * 
     * @param out the stream to receive the data
     * 
     * @throws IOException on write error
     */
    void writeTo(OutputStream out) throws IOException
      {
        // Goes through getMessageLength so a synced mgram's live length is written.
        StreamUtil.writeInt(getMessageLength(), out);
      }


    /**
     * Write only the frame header; no protection is applied
     * 
     * @see progress.message.msg.v24.MgramFrame#writeSecure(java.io.OutputStream, progress.message.zclient.IMessageProtection)
     */
    void writeSecure(OutputStream out, IMessageProtection mp) throws IOException
      {
        // mp is ignored; the plain frame writes only its length.
        writeTo(out);
      }


  }
