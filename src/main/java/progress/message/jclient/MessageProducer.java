/*
 * Holds the defaults a producer applies when a send call names no delivery mode, priority or time
 * to live, plus the flags for message IDs and timestamps. The two-argument send fills in those
 * defaults and hands the call to the five-argument send that each concrete subclass supplies.
 */
package progress.message.jclient;

import javax.jms.Destination;
import javax.jms.JMSException;

/**
 * What queue senders and topic publishers share: the send defaults.
 */
public abstract class MessageProducer implements javax.jms.MessageProducer
{
    Session session;
    boolean closed, disableMessageID, disableMessageTimestamp, syncNonPersistent;
    /**
     * A new producer sends persistent messages at priority 4, and its time to live starts at zero.
     */
    int defaultDeliveryMode = javax.jms.DeliveryMode.PERSISTENT, defaultPriority = 4;
    long defaultTimeToLive;

    MessageProducer(Session session)
    {
        this.session = session;
    }

    boolean isClosed()
    {
        return closed;
    }

    public void setDeliveryMode(int mode) throws JMSException { defaultDeliveryMode = mode; }
    public int getDeliveryMode() throws JMSException { return defaultDeliveryMode; }
    public void setPriority(int p) throws JMSException { defaultPriority = p; }
    public int getPriority() throws JMSException { return defaultPriority; }
    public void setTimeToLive(long t) throws JMSException { defaultTimeToLive = t; }
    public long getTimeToLive() throws JMSException { return defaultTimeToLive; }
    public void setDisableMessageID(boolean b) throws JMSException { disableMessageID = b; }
    public boolean getDisableMessageID() throws JMSException { return disableMessageID; }
    public void setDisableMessageTimestamp(boolean b) throws JMSException { disableMessageTimestamp = b; }
    public boolean getDisableMessageTimestamp() throws JMSException { return disableMessageTimestamp; }

    public void send(Destination d, javax.jms.Message m) throws JMSException
    {
        // The defaults are read when send is called, so a setter called between two sends affects
        // only the later one.
        send(d, m, defaultDeliveryMode, defaultPriority, defaultTimeToLive);
    }
}
