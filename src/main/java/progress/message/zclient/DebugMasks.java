/*
 * Bit masks for the diagnostic categories, plus a helper that makes the three level bits
 * cumulative.
 */
package progress.message.zclient;

public class DebugMasks
{
   //-----------------------------------------------------------------
   // Debug flag types
   public final static int DIAG_MGRAM = 0x00000001;
   public final static int DIAG_STATS = 0x00000002;
   public final static int DIAG_IDLE_TIMEOUT = 0x00000004;
   public final static int DIAG_PTP_FLOW_CTRL_OPS = 0x00000008;
   public final static int DIAG_PTP_GLOBAL_ROUTING_OPS = 0x00000010;
   public final static int DIAG_LEVEL0 = 0x00000020;
   public final static int DIAG_LEVEL1 = 0x00000040;
   public final static int DIAG_LEVEL2 = 0x00000080;
   public final static int DIAG_ACK = 0x00000100;

   /**
    * Each level bit implies the ones below it: LEVEL2 adds LEVEL1, then LEVEL1 adds LEVEL0.
    * Example: 0x80 becomes 0xC0, then 0xE0. The checks must run in this order for LEVEL2 to reach
    * LEVEL0.
    */
   protected static int propagateLevels(int flags)
   {
      int ret_val = flags;
      
      if ( (ret_val & DIAG_LEVEL2) > 0)
      {
         ret_val = ret_val | DIAG_LEVEL1;
      }
   
      if ( (ret_val & DIAG_LEVEL1) > 0)
      {
         ret_val = ret_val | DIAG_LEVEL0;
      }

      return ret_val;
   }
}
