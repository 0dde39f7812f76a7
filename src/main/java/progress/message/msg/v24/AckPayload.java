/*
 * Holds the body fields of one ack mgram and converts them between the wire layout and Java
 * values. The owning Mgram's guaranteed and transaction flags decide which optional fields are
 * present, so those flags must be set before length, readFrom or toByteArray is used. readFrom and
 * toByteArray walk the fields in the same order, and writeTo sends the array that toByteArray
 * builds.
 */
package progress.message.msg.v24;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.msg.IAckHandle;
import progress.message.util.ArrayUtil;
import progress.message.util.StreamUtil;
import progress.message.zclient.EMgramFormatError;

/**
 * The body of the ack mgrams, types 3 and 14: a 6-byte guaranteed tracking number when the mgram
 * is guaranteed, a 4-byte transaction id when it has one, then the 8-byte tracking number, the
 * 2-byte err and the 8-byte client id.
 */
final class AckPayload extends MgramBody implements IAckHandle
{
    /**
     * The fixed tail is 8 bytes of tracking number, 2 of err and 8 of client id, which makes 18.
     */
    private static final int ACK_SIZE = 18;
    private long guaranteedTrackingNum;
    private int txn;
    private long trackingNumber;
    private short err;
    private long clientID;

    AckPayload(Mgram argmgram)
      {
        super(argmgram);
      }

    IAckHandle getAckHandle()
      {
        return this;
      }

    public long getTrackingNumber() { return trackingNumber; }

    public void setTrackingNumber(long newValue) { trackingNumber = newValue; }

    public long getClientID() { return clientID; }

    public void setClientID(long newValue) { clientID = newValue; }

    public short getErr() { return err; }

    public void setErr(short newValue) { err = newValue; }

    long getGuarenteedTrackingNum() { return guaranteedTrackingNum; }

    void setGuarenteedTrackingNum(long newValue) { guaranteedTrackingNum = newValue; }

    void setTxn(int newValue) { txn = newValue; }

    void sync()
      {
      }

    int length()
      {
        // For example, a guaranteed ack with a transaction is 6 + 4 + 18 = 28 bytes, and one with
        // neither is 18.
        return (mgram.isGuarenteed() ? 6 : 0) + (mgram.hasTxn() ? 4 : 0) + ACK_SIZE;
      }

    void readFrom(InputStream is) throws IOException, EMgramFormatError
      {
        // The flags must read the same here as when the body was written, or every later field is
        // read from the wrong offset.
        if (mgram.isGuarenteed())
            guaranteedTrackingNum = StreamUtil.read6ByteLong(is);
        if (mgram.hasTxn())
            txn = StreamUtil.readInt(is);
        trackingNumber = StreamUtil.readLong(is);
        err = StreamUtil.readShort(is);
        clientID = StreamUtil.readLong(is);
      }

    byte[] toByteArray()
      {
        byte[] result = new byte[length()];
        int off = 0;
        if (mgram.isGuarenteed())
          {
            ArrayUtil.write6ByteLong(result, off, guaranteedTrackingNum);
            off += 6;
          }
        if (mgram.hasTxn())
          {
            ArrayUtil.writeInt(result, off, txn);
            off += 4;
          }
        // At this point off is 0, 4, 6 or 10, so the fixed tail starts right after whichever
        // optional fields were written: err sits at off+8 and clientID at off+10.
        ArrayUtil.writeLong(result, off, trackingNumber);
        ArrayUtil.writeShort(result, off + 8, err);
        ArrayUtil.writeLong(result, off + 10, clientID);
        return result;
      }

    void writeTo(OutputStream os) throws IOException
      {
        os.write(toByteArray());
      }
}
