package progress.message.jclient;

import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.jclient.parser.MessageSelector;
import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/**
 * What queue receivers and topic subscribers share: the received-messages queue, the listener,
 * the selector and acknowledgement. A consumer without a session belongs to a connection consumer.
 */
public abstract class MessageConsumer implements javax.jms.MessageConsumer
{
    Session session;
    Connection connection;
    /** the connection, under the name QueueReceiver uses */
    Connection jmsConnection;
    /** the consumer's own connection and its handler, if it has them */
    progress.message.zclient.Connection zConnection;
    MessageHandler zHandler;
    boolean connectionConsumer, connectionBased, sessionless, closed, closing, closeRequested;
    Object closeLock = new Object();
    ConsumerMessageQueue messageQueue = new ConsumerMessageQueue(this);
    String messageSelector;
    MessageSelector selector;
    MessageListener messageListener;

    MessageConsumer(Session s)
    {
        session = s;
    }

    ConsumerMessageQueue getReceivedMessagesQueue()
    {
        return messageQueue;
    }

    boolean isClosing()
    {
        // Any of the three flags counts, so the delivery thread stops handing this consumer's
        // messages to its listener as soon as a close is asked for.
        return closing || closed || closeRequested;
    }

    /** the message an envelope carries, marked as received by this consumer */
    Message createMessage(Envelope env) throws JMSException
    {
        Message m = Message.createMessage(env);
        m.setConsumer(this);
        return m;
    }

    /**
     * Delivery bookkeeping: acknowledged at once in AUTO and DUPS_OK sessions, else kept by the
     * session until Message.acknowledge or commit.
     */
    javax.jms.Message prepareReceivedMessage(Message m) throws JMSException
    {
        // A consumer without a session does no bookkeeping here, and the message passes through
        // unchanged.
        if (session == null || m == null)
            return m;
        session.setCurrentMessage(m);
        // Kept messages are acknowledged by acknowledgeMessages on commit or Message.acknowledge,
        // or handed back to their consumers on rollback or recover.
        if (session.getTransacted() || session.getAcknowledgeMode() == javax.jms.Session.CLIENT_ACKNOWLEDGE)
            session.unacked.addElement(m);
        else
            acknowledge(m.getEnvelope());
        return m;
    }

    abstract void acknowledge(Envelope env) throws JMSException;

    void acknowledge(Envelope env, int ackMode) throws JMSException
    {
        acknowledge(env, zHandler.getSession());
    }

    void acknowledge(Envelope env, progress.message.zclient.Session s) throws JMSException
    {
        try
        {
            s.acknowledge(env);
        }
        catch (EGeneralException e)
        {
            // The zclient error stays linked, so callers can still reach its cause.
            JMSException je = new JMSException(e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
        finally
        {
            // The envelope is handed back whether the acknowledgement succeeded or threw.
            env.handlerDone(zHandler.isGuaranteed(), false);
        }
    }

    /** in a transacted session the ack goes with the session's transaction */
    void acknowledge(Envelope env, long clientId) throws JMSException
    {
        acknowledge(env, session.getTransaction());
    }

    void discardEnvelope(Envelope env)
    {
        env.handlerDone(zHandler.isGuaranteed(), false);
    }

    void releaseEnvelope(Envelope env)
    {
        discardEnvelope(env);
    }

    void startSubscription() throws JMSException
    {
        if (zConnection != null)
            zConnection.startDelivery();
    }

    void stopSubscription() throws JMSException
    {
        if (zConnection != null)
            zConnection.stopDelivery();
    }

    public String getMessageSelector() throws JMSException
    {
        return messageSelector;
    }

    public MessageListener getMessageListener() throws JMSException
    {
        return messageListener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException
    {
        messageListener = listener;
        // A null session fails instanceof, so only a queue session gets a thread.
        if (session instanceof QueueSession && listener != null)
            session.startProcessingThread(); // a queue session's thread serves listeners until it closes
        // Wakes the delivery thread, so a new listener gets queued messages without waiting out
        // the 50 ms poll.
        if (session != null)
            session.notifyMessageReady();
    }

    public javax.jms.Message receive() throws JMSException
    {
        return received(getReceivedMessagesQueue().nextMessage());
    }

    public javax.jms.Message receive(long timeout) throws JMSException
    {
        // A timeout of 0 blocks without limit, like receive().
        return timeout == 0 ? receive() : received(getReceivedMessagesQueue().nextMessage(timeout));
    }

    public javax.jms.Message receiveNoWait() throws JMSException
    {
        return received(getReceivedMessagesQueue().nextMessageIfAny());
    }

    private javax.jms.Message received(Message m) throws JMSException
    {
        if (session != null)
            session.checkAccess(1);
        // Null means nothing arrived in time and is returned without bookkeeping.
        return m == null ? null : prepareReceivedMessage(m);
    }
}
