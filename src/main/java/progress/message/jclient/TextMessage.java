/*
 * Keeps a text message body as one string: setText empties the body and, for a non-null string,
 * writes it with writeUTF, and getText rewinds and reads it back with readUTF. A null body stands
 * for null text.
 */
package progress.message.jclient;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.zclient.Envelope;

public class TextMessage extends Message implements javax.jms.TextMessage
{
    public TextMessage()
    {
        super((short) 6);
    }
    TextMessage(Envelope envelope)
    {
        super(envelope);
    }

    public String getText() throws JMSException
    {
        try
        {
            // getText does not check readOnly and rewinds to byte 0 on each call, so it can be
            // called repeatedly and starts reading from the beginning each time.
            if (messageHolder.getMessage().cap() != 0)
                messageHolder.getMessage().gotoByte(0);
            progress.message.zclient.Message msg = messageHolder.getMessage();
            if (msg.getBody() != null)
                return msg.readUTF();
            else
                return null;
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }

    public void setText(String s) throws JMSException
    {
        if (readOnly == true)
            throw new MessageNotWriteableException("");
        try
        {
            // need to clear body first
            messageHolder.getMessage().setBody(null);
            // Skipping the write for null leaves the body null, which getText returns as null.
            if (s != null)
                messageHolder.getMessage().writeUTF(s);
        }
        catch (IOException ioe)
        {
            JMSException e = new JMSException("");
            e.setLinkedException(ioe);
            throw e;
        }
    }
}
