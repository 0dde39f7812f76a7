/*
 * Every publish and send overload ends in the five-argument publish, filling in this publisher's
 * topic and its default mode, priority and time to live where the caller gives none. That method
 * checks state and arguments, sends a duplicate of the message through the session's publisher,
 * and only after a successful send writes the headers back. close only marks the publisher closed
 * and takes it off the session's publishers list, which TopicSession.close walks.
 */
package progress.message.jclient;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;

/**
 * Publishes to a topic on the session's connection. The message sent is a copy with the headers
 * of the send; they are copied back to the caller's message afterwards.
 */
public class TopicPublisher extends MessageProducer implements javax.jms.TopicPublisher
{
    /**
     * Fixed at creation and used by every overload that takes no topic; if it is null, those
     * overloads fail with InvalidDestinationException.
     */
    private javax.jms.Topic topic;

    TopicPublisher(TopicSession session, javax.jms.Topic topic)
    {
        super(session);
        this.topic = topic;
    }

    public javax.jms.Topic getTopic() throws JMSException
    {
        return topic;
    }

    public Destination getDestination() throws JMSException
    {
        return topic;
    }

    public void close() throws JMSException
    {
        // Once closed, any publish throws the session's closed exception; removal from the list
        // keeps TopicSession.close from closing this publisher a second time.
        closed = true;
        ((TopicSession) session).publishers.removeElement(this);
    }

    public void publish(javax.jms.Message m) throws JMSException
    {
        publish(topic, m, defaultDeliveryMode, defaultPriority, defaultTimeToLive);
    }

    public void publish(javax.jms.Message m, int mode, int priority, long ttl) throws JMSException
    {
        publish(topic, m, mode, priority, ttl);
    }

    public void publish(javax.jms.Topic t, javax.jms.Message m) throws JMSException
    {
        publish(t, m, defaultDeliveryMode, defaultPriority, defaultTimeToLive);
    }

    public void send(javax.jms.Message m) throws JMSException { publish(m); }
    public void send(javax.jms.Message m, int mode, int priority, long ttl) throws JMSException { publish(m, mode, priority, ttl); }

    public void send(Destination d, javax.jms.Message m, int mode, int priority, long ttl) throws JMSException
    {
        // A Destination that is not a Topic fails here with ClassCastException, before any other
        // check runs.
        publish((javax.jms.Topic) d, m, mode, priority, ttl);
    }

    public void publish(javax.jms.Topic t, javax.jms.Message message, int mode, int priority, long ttl) throws JMSException
    {
        // Checks run in order: closed state, then a null topic, then priority outside 0..9, so
        // priority 10 on an open publisher throws before anything is copied or sent.
        if (isClosed() || session.isClosing())
            throw session.getClosedException();
        if (t == null)
            throw new InvalidDestinationException(prAccessor.getString("TOP_PUB_UNIDENT_TOPIC"));
        if (priority < 0 || priority > 9)
            throw new JMSException(prAccessor.getString("PRI_OUT_RANGE"));
        // A message of this package's Message type is duplicated directly; any other JMS message
        // is first copied into one by MessageUtil.copyMessage, so the caller's object is not
        // touched before the send.
        Message m = message instanceof Message ? (Message) ((Message) message).duplicate()
            : (Message) progress.message.util.jclient.MessageUtil.copyMessage(message, session).duplicate();
        m.setJMSDestination(t);
        try
        {
            if (!disableMessageID)
                m.assignMessageID(session.connection.getNumericClientId(), session.connection.getMessageIdSource(),
                    session.connection.getClientName());
            m.setJMSDeliveryMode(mode);
            m.setJMSPriority(priority);
            m.updateTimestamp();
            // A ttl of zero or less gives expiration 0, meaning no expiry; ttl 60000 sent at time
            // T gives T + 60000.
            m.setJMSExpiration(ttl > 0 ? System.currentTimeMillis() + ttl : 0L);
            // The three-argument publish is used only outside a transaction and only for
            // NON_PERSISTENT_ASYNC, or for mode 1 (JMS non-persistent) while syncNonPersistent is
            // off; all other cases, including every transacted send, use the one-argument form.
            if (!session.getTransacted() && (mode == DeliveryMode.NON_PERSISTENT_ASYNC || mode == 1 && !syncNonPersistent))
                session.getPublisher().publish(m.envelope, 0, true);
            else
                session.getPublisher().publish(m.envelope);
        }
        catch (EGeneralException e)
        {
            // If the send fails, the exception is wrapped and the caller's message keeps its old
            // headers, because the copy-back below is never reached.
            throw Session.jmsException(e);
        }
        catch (java.io.IOException e)
        {
            throw Session.jmsException(e);
        }
        // Destination, mode and priority come from the arguments, while ID, timestamp and
        // expiration are read from the sent copy, so the caller sees the values this send actually
        // used.
        message.setJMSDestination(t);
        message.setJMSDeliveryMode(mode);
        message.setJMSPriority(priority);
        message.setJMSMessageID(m.getJMSMessageID());
        message.setJMSTimestamp(m.getJMSTimestamp());
        message.setJMSExpiration(m.getJMSExpiration());
    }
}
