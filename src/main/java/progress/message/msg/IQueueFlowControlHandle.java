package progress.message.msg;

import java.io.UTFDataFormatException;

/**
 * The destination and routing bit of a queue flow control mgram.
 */
public interface IQueueFlowControlHandle
{
  public String getFlowDestination() throws UTFDataFormatException;
  public boolean getFlowRoutingBit();
}
