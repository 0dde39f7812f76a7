package progress.message.zclient;

import java.io.IOException;

/**
 * An object that writes and reads its own fields on the content object streams.
 */
public interface IContentObject
{
    /**
     * readFromStream must read the fields in the order writeToStream wrote them.
     */
    public void writeToStream(ContentObjectOutputStream out) throws IOException;
    public void readFromStream(ContentObjectInputStream in) throws IOException;
}
