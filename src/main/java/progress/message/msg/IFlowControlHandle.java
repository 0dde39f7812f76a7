package progress.message.msg;

/**
 * The minimum priority carried by a flow control mgram.
 */
public interface IFlowControlHandle
{
  public byte getMinPriority();
  public void setMinPriority(byte minPriority);
}
