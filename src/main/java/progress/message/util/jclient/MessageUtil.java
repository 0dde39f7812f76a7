/*
 * Builds a copy of any JMS message in the given Session by creating a message of the same body
 * kind and copying the body. It then copies the correlation ID, JMSType, reply-to and every
 * property; other headers are not set on the copy. The Session must return
 * progress.message.jclient messages, because each new message is cast to those types before the
 * body is written.
 */
package progress.message.util.jclient;

import java.util.Enumeration;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import progress.message.jclient.Message;

public class MessageUtil {
  public static Message copyMessage(javax.jms.Message from, Session into)
      throws JMSException {
    Message to = null;
    if (from instanceof TextMessage) {
      to = (Message) into.createTextMessage();
      ((progress.message.jclient.TextMessage) to).setText(((TextMessage) from)
          .getText());
    } else if (from instanceof MapMessage) {
      to = (Message) into.createMapMessage();
      MapMessage inmm = (MapMessage) from;
      progress.message.jclient.MapMessage outmm = (progress.message.jclient.MapMessage) to;
      String nextName = null;
      Enumeration e = inmm.getMapNames();
      while (e.hasMoreElements()) {
        nextName = (String) e.nextElement();
        outmm.setObject(nextName, inmm.getObject(nextName));
      }
    } else if (from instanceof StreamMessage) {
      to = (Message) into.createStreamMessage();
      StreamMessage inSmsg = (StreamMessage) from;
      progress.message.jclient.StreamMessage outSmsg = (progress.message.jclient.StreamMessage) to;
      Object nextObj = null;
      // Reads from the source's current position until MessageEOFException, so the source must be
      // readable and is left at its end.
      try {
        while (true) {
          nextObj = inSmsg.readObject();
          outSmsg.writeObject(nextObj);
        }
      } catch (MessageEOFException mfe) {
        // end of the source stream reached
      }
    } else if (from instanceof ObjectMessage) {
      to = (Message) into.createObjectMessage();
      ((progress.message.jclient.ObjectMessage) to).setObject(((ObjectMessage) from).getObject());
    } else if (from instanceof BytesMessage) {
      to = (Message) into.createBytesMessage();
      BytesMessage inbm = (BytesMessage) from;
      progress.message.jclient.BytesMessage outbm = (progress.message.jclient.BytesMessage) to;
      // The body is gathered in 2048-byte reads into an array that is reallocated on each read;
      // 5000 bytes take reads of 2048, 2048 and 904 and end as a 5000-byte array written in one
      // call.
      byte[] inbuf = new byte[2 * 1024];
      int nread = 0;
      byte[] allbytes = new byte[0];
      while ((nread = inbm.readBytes(inbuf)) != -1) {
        byte[] newall = new byte[allbytes.length + nread];
        System.arraycopy(allbytes, 0, newall, 0, allbytes.length);
        System.arraycopy(inbuf, 0, newall, allbytes.length, nread);
        allbytes = newall;
      }
      outbm.writeBytes(allbytes);
    } else {
      // Any other message type gets a message with no body, so only headers and properties are
      // copied.
      to = (Message) into.createMessage();
    }
    to.setJMSCorrelationID(from.getJMSCorrelationID());
    to.setJMSType(from.getJMSType());
    to.setJMSReplyTo(from.getJMSReplyTo());
    String nextPropName = null;
    Enumeration e = from.getPropertyNames();
    while (e.hasMoreElements()) {
      nextPropName = (String) e.nextElement();
      to.setObjectProperty(nextPropName, from.getObjectProperty(nextPropName));
    }
    return to;
  }
}
