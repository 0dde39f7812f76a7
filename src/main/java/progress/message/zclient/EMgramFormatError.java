package progress.message.zclient;

/**
 * An mgram that can't be read as its header says.
 */
public class EMgramFormatError extends Exception
{
   /**
    * This is a checked exception, so callers that read mgrams must handle a malformed one.
    */
   public EMgramFormatError(String msg)
   {
      super(msg);
   }
}
