/*
 * A mgram format error that records the offending version byte and puts it into the localized
 * message as decimal text.
 */
package progress.message.zclient;

import progress.message.resources.prMessageFormat;

public class EMgramVersionMismatch extends EMgramFormatError
{
   byte version;

   public EMgramVersionMismatch(byte version)
   {
      super(prMessageFormat.format
            (new String(prAccessor.getString("STR031")),
             new Object[] {Byte.toString(version)}));
      this.version = version;
   }

   public byte getVersion()
   {
      return version;
   }
}
