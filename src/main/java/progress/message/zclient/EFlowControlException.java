package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A send refused by flow control, such as a blocked queue destination.
 */
public class EFlowControlException extends EGeneralException
{
   /**
    * errorId goes unchanged to EGeneralException, together with the message.
    */
   public EFlowControlException(int errorId, String msg)
   {
      super(errorId, msg);
   }
}
