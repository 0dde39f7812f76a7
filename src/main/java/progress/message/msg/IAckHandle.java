package progress.message.msg;

/**
 * The acknowledgement fields of an ack mgram.
 */
public interface IAckHandle
{
  public long getTrackingNumber();
  public void setTrackingNumber(long trackingNumber);
  public long getClientID();
  public void setClientID(long clientID);
  public short getErr();
  public void setErr(short err);
}
