/*
 * Carries one Java object as the body of the zclient message inside the envelope. setObject
 * empties the body and serializes the object into it, and getObject reads it back from the first
 * byte, with an empty body standing for null. Any serialization or read failure comes back as a
 * MessageFormatException with the cause linked.
 */
package progress.message.jclient;

import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;

/**
 * A message whose body is one serialized object.
 */
public class ObjectMessage extends Message implements javax.jms.ObjectMessage
{
    public ObjectMessage()
    {
        super((short) 4);
    }

    ObjectMessage(Envelope env)
    {
        super(env);
    }

    public void setObject(Serializable object) throws JMSException
    {
        if (readOnly)
            throw new MessageNotWriteableException(prAccessor.getString("OBJ_MSG_READ_ONLY"));
        try
        {
            // The body is emptied first so that only the latest object is kept; passing null
            // leaves it empty, and getObject then returns null.
            envelope.getMessage().setBody(null);
            if (object != null)
                envelope.getMessage().writeObject(object);
        }
        catch (IOException e)
        {
            JMSException je = new MessageFormatException(e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }

    public Serializable getObject() throws JMSException
    {
        try
        {
            progress.message.zclient.Message z = envelope.getMessage();
            if (z.count() == 0)
                return null;
            // Rewinding to byte 0 lets every getObject call read the whole object from the start.
            z.gotoByte(0);
            return (Serializable) z.readObject();
        }
        catch (Exception e)
        {
            JMSException je = new MessageFormatException(e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
    }
}
