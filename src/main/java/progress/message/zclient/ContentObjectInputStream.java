/*
 * Reads serialized objects from an in-memory byte array and keeps the version number the bytes
 * arrived with, so content objects can read themselves in a version-aware way. The public
 * constructors wrap the whole array, or a slice of it, in a ByteArrayInputStream and delegate to
 * the private one. readContentObject passes this stream to the object's own readFromStream.
 */
package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

public class ContentObjectInputStream extends ObjectInputStream
{
   private short receivedVersion;

   private ContentObjectInputStream(ByteArrayInputStream is,
                                    short receivedVersion)
      throws java.io.IOException, java.io.StreamCorruptedException
   {
      // The superclass constructor reads the serialization stream header at once, so a slice that
      // does not begin with a valid header fails here with an exception.
      super(is);
      this.receivedVersion = receivedVersion;
   }

   public ContentObjectInputStream(byte[] b, int off, int len,
                                   short receivedVersion)
      throws java.io.IOException, java.io.StreamCorruptedException
   {
      this(new ByteArrayInputStream(b, off, len), receivedVersion);
   }

   public ContentObjectInputStream(byte[] b, short receivedVersion)
      throws java.io.IOException, java.io.StreamCorruptedException
   {
      this(new ByteArrayInputStream(b), receivedVersion);
   }

   public short getReceivedVersion()
   {
      return this.receivedVersion;
   }

   /**
    * Final, so subclasses cannot change the delegation; the object reads what it needs and can
    * consult getReceivedVersion.
    */
   public final void readContentObject(IContentObject contentObject)
      throws java.io.IOException
   {
      contentObject.readFromStream(this);
   }
}
