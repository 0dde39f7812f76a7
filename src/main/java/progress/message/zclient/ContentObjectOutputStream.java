/*
 * Writes serialized objects into a caller-supplied in-memory buffer and records the version the
 * receiver requires, so content objects can choose which fields to write. The stream keeps its own
 * reference to the buffer, so toByteArray can return the bytes written so far.
 */
package progress.message.zclient;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

public class ContentObjectOutputStream extends ObjectOutputStream
{
   private short requiredVersion;
   private ByteArrayOutputStream outputBuffer;

   public ContentObjectOutputStream(ByteArrayOutputStream outputBuffer,
                                    short requiredVersion)
      throws java.io.IOException
   {
      // The superclass constructor writes the stream header into outputBuffer straight away.
      super(outputBuffer);
      this.requiredVersion = requiredVersion;
      this.outputBuffer = outputBuffer;
   }

   public short getRequiredVersion()
   {
      return this.requiredVersion;
   }

   public byte[] toByteArray() throws java.io.IOException
   {
      // Flushing first moves data that ObjectOutputStream still holds in its block buffer into
      // outputBuffer; without it the returned array could lack the last writes.
      this.flush();
      return this.outputBuffer.toByteArray();
   }

   public final void writeContentObject(IContentObject contentObject)
      throws java.io.IOException
   {
      contentObject.writeToStream(this);
   }
}
