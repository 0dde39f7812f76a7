/*
 * A network failure with code 200 and localized connection-closing text; Publication raises it for
 * status -17.
 */
package progress.message.zclient;

import progress.message.client.ENetworkFailure;

public class EConnectionClosing extends ENetworkFailure
{
   private static final int closingCode = 200;

   public EConnectionClosing()
   {
      super(closingCode, prAccessor.getString("CONN_BEING_CLOSED"));
   }
}
