/*
 * A checked exception that carries the unexpected mgram, retrievable through getMgram.
 */
package progress.message.zclient;

import progress.message.msg.IMgram;

public class EClientUnexpectedMgram extends Exception
{
   private IMgram mgram;
  
   public EClientUnexpectedMgram(IMgram mgram) { this.mgram = mgram; }
   public IMgram getMgram() { return mgram; }
}
