/*
 * A checked exception that carries the mgram which triggered it, so the handler can inspect the
 * received error mgram.
 */
package progress.message.zclient;

import progress.message.msg.IMgram;

public class EClientErrorMgramReceived extends Exception
{
   private IMgram mgram;
  
   public EClientErrorMgramReceived(IMgram mgram) { this.mgram = mgram; }
   public IMgram getMgram() { return mgram; }
}
