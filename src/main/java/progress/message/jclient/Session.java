/*
 * Opens a child zclient connection for each session, named after the JMS connection plus a session
 * suffix, and uses its handler's zclient session to publish and acknowledge, or an XA branch's
 * session while one is associated. In CLIENT_ACKNOWLEDGE or transacted sessions, received messages
 * wait in unacked until commit acknowledges them, or until rollback or recover hands them back to
 * their consumers marked redelivered. A daemon delivery thread runs run(): it polls each
 * consumer's queue, calls that consumer's listener, and waits on the session's monitor until
 * notifyMessageReady or a 50 ms timeout. close stops and joins that thread, tells the event
 * handlers, then disconnects. The generic JMS create calls are routed by instanceof to the queue
 * or topic subclass.
 */
package progress.message.jclient;

import java.io.Serializable;
import java.util.EventObject;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.JMSException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * A session on its own child connection of the JMS connection: its handler takes what the
 * session's subscribers receive, its zclient session publishes and acknowledges. Listeners are
 * served by the session's delivery thread while the connection is started.
 */
public abstract class Session implements javax.jms.Session
{
    Connection connection;
    progress.message.zclient.Connection clientSession;
    MessageHandler zHandler;
    /**
     * Used to publish, to acknowledge and to commit or roll back; it is the handler's own session
     * unless associateToXAtxn has swapped in a branch's session.
     */
    progress.message.zclient.Session transaction;
    Object sessionHandle;
    /**
     * asyncMode makes checkAccess(1) refuse synchronous receives, and idleTimedOut picks the
     * message text in getClosedException.
     */
    boolean transactional, closing, asyncMode, idleTimedOut;
    Object closeLock = new Object();
    /**
     * 2: a processing thread polls the receivers; 3: listeners are served by the delivery thread
     */
    int dispatchMode = 3;
    /**
     * run() keeps delivering only while this field still holds the running thread, so setting it
     * to null stops the thread after its current listener.
     */
    Thread processingThread;
    int acknowledgeMode;
    MessageListener messageListener;
    /** consumers whose listeners the delivery thread serves */
    Vector consumers = new Vector();
    /** received messages not yet acknowledged (CLIENT_ACKNOWLEDGE or transacted) */
    Vector unacked = new Vector();
    private SessionMessageHolder holder = new SessionMessageHolder(this);
    private Vector eventHandlers = new Vector();
    /**
     * Changed only under the session's monitor, through incrementUnacked and decrementUnacked.
     */
    private int unackedCount;
    /** the received messages of the XA branch the session works for */
    private UnacknowledgedMessagesQueue xaUnacked;

    Session(Connection c, boolean transacted, int ackMode) throws JMSException
    {
        this(c, transacted, ackMode, false);
    }

    protected Session(Connection c, boolean transacted, int ackMode, boolean xa) throws JMSException
    {
        connection = c;
        // For an XA session getTransacted is false while acknowledgeMode still reports
        // SESSION_TRANSACTED, so commit and rollback refuse it, and prepareReceivedMessage
        // acknowledges its messages at once instead of keeping them in unacked.
        transactional = transacted && !xa;
        acknowledgeMode = transacted ? SESSION_TRANSACTED : ackMode;
        try
        {
            // The handler exists before the child connection so it can be passed in and take what
            // that connection delivers.
            zHandler = new MessageHandler(null, true);
            clientSession = new progress.message.zclient.Connection(
                c.getConnectID() + SessionConfig.JMS_SESSION_APPID_SUFFIX, null, zHandler);
            // Registered with the parent connection here; close removes it again before
            // disconnecting.
            c.addConnection(clientSession);
            // Connects through the parent's zClient with its client ID, so the child shares the
            // JMS connection's client identity.
            clientSession.connect(c.zClient, c.zClient.getClientId());
            // The handler's session becomes the default transaction, and dissociateToXAtxn returns
            // to this same session.
            transaction = zHandler.getSession();
            sessionHandle = clientSession;
            zHandler.bind("$SYS.TRANSACTION.IDLE_TIMEOUT", new IdleTimeoutHandler(this));
        }
        catch (EGeneralException e)
        {
            // A failure in any of these steps surfaces as a JMSException with the
            // EGeneralException linked.
            throw jmsException(e);
        }
    }

    static JMSException jmsException(Exception e)
    {
        // Keeps the original message text and links the exception itself, so callers can still
        // reach its type and stack.
        JMSException je = new JMSException(e.getMessage());
        je.setLinkedException(e);
        return je;
    }

    public boolean isClosing()
    {
        return closing;
    }

    boolean isShuttingDown()
    {
        return closing;
    }

    JMSException getClosedException()
    {
        // A session closed because its transaction idled out reports that cause instead of the
        // plain closed text.
        String key = idleTimedOut ? "SESSION_CLOSED_TXN_TIMEOUT" : "SESSION_CLOSED";
        return new IllegalStateException(prAccessor.getString(key));
    }

    JMSException closedException()
    {
        return getClosedException();
    }

    protected progress.message.zclient.Connection getConnection()
    {
        return clientSession;
    }

    progress.message.zclient.Session getTransaction()
    {
        return transaction;
    }

    /**
     * Publishing uses the same session as acknowledging, so sends made while an XA branch is
     * associated also go through that branch.
     */
    progress.message.zclient.Session getPublisher()
    {
        return transaction;
    }

    public boolean getTransacted() throws JMSException
    {
        return transactional;
    }

    public int getAcknowledgeMode() throws JMSException
    {
        return acknowledgeMode;
    }

    /**
     * Returns the dispatch mode described on dispatchMode, 3 by default.
     */
    int getDeliveryMode()
    {
        return dispatchMode;
    }

    boolean hasConnectionAccessControl()
    {
        return false;
    }

    synchronized void incrementUnacked()
    {
        unackedCount++;
    }

    synchronized void decrementUnacked()
    {
        unackedCount--;
    }

    void setCurrentMessage(Message m)
    {
        holder.setCurrentMessage(m);
    }

    void setCurrentConsumer(MessageConsumer c)
    {
    }

    /** mode 1: synchronous receive, refused while listeners take the session's messages */
    void checkAccess(int mode) throws JMSException
    {
        // Only mode 1 is checked; every other mode passes.
        if (mode == 1 && asyncMode)
            throw new IllegalStateException(prAccessor.getString("SESSION_IS_ASYNC"));
    }

    public void addEventHandler(EventHandler h)
    {
        eventHandlers.addElement(h);
    }

    public void removeEventHandler(EventHandler h)
    {
        eventHandlers.removeElement(h);
    }

    void notifyCloseListener(SessionCloseEvent e)
    {
        // The loop runs over a copy, so a handler may add or remove handlers, itself included,
        // while the event is being delivered.
        Vector v = (Vector) eventHandlers.clone();
        for (int i = 0; i < v.size(); i++)
            ((EventHandler) v.elementAt(i)).handleEvent((EventObject) e);
    }

    boolean hasOpenTransaction()
    {
        // Always false for an XA session, since its transactional flag is never set.
        return transactional && transaction != null;
    }

    void closeTransaction()
    {
    }

    void reopenTransaction()
    {
    }

    public void associateToXAtxn(progress.message.zclient.Session s, UnacknowledgedMessagesQueue q)
    {
        // Until dissociateToXAtxn, acknowledgements and publishes go through the branch's session,
        // and acknowledgeLastAsyncMsg copies received messages into q.
        transaction = s;
        xaUnacked = q;
    }

    public void dissociateToXAtxn()
    {
        // Goes back to the handler's own session, and received messages are no longer collected
        // for a branch.
        transaction = zHandler.getSession();
        xaUnacked = null;
    }

    /**
     * at the end of an XA branch: what was received in it is acked in its txn and kept by it for a
     * rollback
     */
    public void acknowledgeLastAsyncMsg() throws JMSException
    {
        // The null check is part of the loop condition, so with no branch associated nothing is
        // copied, but the messages are still acknowledged.
        for (int i = 0; xaUnacked != null && i < unacked.size(); i++)
            xaUnacked.addMessage((Message) unacked.elementAt(i));
        acknowledgeMessages();
    }

    /** gives the messages back to their consumers, to be delivered again first */
    public void recoverReceivedMessageQueue(Message[] msgs)
    {
        // Going from last to first and putting each message ahead of the others keeps the order
        // received: for a, b, c, the message c goes back first and a last, so a is delivered
        // first.
        for (int i = msgs.length - 1; i >= 0; i--)
        {
            try
            {
                // If setting the redelivered flag fails, the message is still requeued.
                msgs[i].setJMSRedelivered(true);
            }
            catch (JMSException e)
            {
            }
            // Each message goes back to the consumer that received it, so messages from several
            // consumers are spread over their own queues.
            msgs[i].getConsumer().getReceivedMessagesQueue().requeue(msgs[i]);
        }
        // Wakes the delivery thread, so listeners see the requeued messages without waiting for
        // the 50 ms poll.
        notifyMessageReady();
    }

    /** acknowledges every message received and not yet acknowledged in this session */
    void acknowledgeMessages() throws JMSException
    {
        Vector v;
        synchronized (unacked)
        {
            // The list is copied and cleared under its lock and acknowledged outside it, so new
            // receipts can be added meanwhile, and two concurrent calls never both acknowledge the
            // same message.
            v = (Vector) unacked.clone();
            unacked.removeAllElements();
        }
        for (int i = 0; i < v.size(); i++)
        {
            Message m = (Message) v.elementAt(i);
            // Each message is acknowledged through the consumer that received it, and that
            // consumer picks the zclient session.
            m.getConsumer().acknowledge(m.getEnvelope());
        }
    }

    public void commit() throws JMSException
    {
        if (isClosing())
            throw getClosedException();
        if (!getTransacted())
            throw new IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
        // Messages are acknowledged before commitWork, so acknowledgements placed in the
        // transaction's session are committed with it.
        acknowledgeMessages();
        try
        {
            transaction.commitWork(true, null);
        }
        catch (EGeneralException e)
        {
            throw jmsException(e);
        }
    }

    public void rollback() throws JMSException
    {
        if (isClosing())
            throw getClosedException();
        if (!getTransacted())
            throw new IllegalStateException(prAccessor.getString("NON_TRANSACTED"));
        try
        {
            // Rollback comes first; only after it succeeds are the unacknowledged messages given
            // back to their consumers as redelivered.
            transaction.rollbackWork(true);
        }
        catch (EGeneralException e)
        {
            throw jmsException(e);
        }
        redeliverUnacked();
    }

    public void recover() throws JMSException
    {
        if (isClosing())
            throw getClosedException();
        // In a transacted session rollback does the redelivery instead; an XA session reports
        // itself untransacted and passes this check.
        if (getTransacted())
            throw new IllegalStateException(prAccessor.getString("STR002"));
        redeliverUnacked();
    }

    /** what was received and not acknowledged goes back to its consumers, to be delivered again */
    private void redeliverUnacked()
    {
        Message[] msgs;
        synchronized (unacked)
        {
            // Snapshot and clear under the same lock as acknowledgeMessages, so a given message is
            // either requeued here or acknowledged there, never both.
            msgs = (Message[]) unacked.toArray(new Message[unacked.size()]);
            unacked.removeAllElements();
        }
        recoverReceivedMessageQueue(msgs);
    }

    /**
     * ends delivery, then disconnects the session's connection; subclasses close their consumers
     * first
     */
    public void close() throws JMSException
    {
        synchronized (closeLock)
        {
            // A repeated close, or one that lost the race for closeLock, returns at once.
            if (closing)
                return;
            // Set first, so that run() and commit, rollback and recover treat the session as
            // closed from this point on.
            closing = true;
            // Delivery is stopped and joined before the disconnect, so no listener is still
            // running when the child connection goes; when close runs inside a listener on the
            // delivery thread, the join is skipped.
            endProcessingThread();
            notifyCloseListener(new SessionCloseEvent(this));
            connection.removeConnection(clientSession);
            try
            {
                clientSession.disconnect(true);
            }
            catch (EGeneralException e)
            {
                throw jmsException(e);
            }
        }
    }

    // the delivery thread

    synchronized void startProcessingThread()
    {
        // Because the check is synchronized, a session has at most one delivery thread, and calls
        // made while it runs do nothing.
        if (processingThread == null)
        {
            processingThread = new DeliveryThread(this);
            // A daemon thread, so an idle session does not keep the JVM running.
            processingThread.setDaemon(true);
            processingThread.start();
        }
    }

    /**
     * stops the delivery thread and, unless called on it, waits until the listener it runs
     * returns
     */
    void endProcessingThread()
    {
        // The thread is read before stopProcessingThread clears the field; afterwards there would
        // be nothing left to join.
        Thread deliveryThread = processingThread;
        stopProcessingThread();
        // A thread joining itself would wait forever, so the join happens only from another
        // thread.
        if (deliveryThread != null && deliveryThread != Thread.currentThread())
        {
            try
            {
                deliveryThread.join();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller; close then carries on without
                // waiting any longer.
                Thread.currentThread().interrupt();
            }
        }
    }

    synchronized void stopProcessingThread()
    {
        // The interrupt ends a wait in waitForRequests, clearing the field makes run()'s loop
        // conditions fail, and notifyAll wakes any other waiters.
        if (processingThread != null)
            processingThread.interrupt();
        processingThread = null;
        notifyAll();
    }

    static void markStopped(Session s)
    {
        s.stopProcessingThread();
    }

    synchronized void notifyMessageReady()
    {
        notifyAll();
    }

    void waitForRequests() throws InterruptedException
    {
        synchronized (this)
        {
            // The 50 ms limit makes the thread poll again even when no notify arrives.
            wait(50);
        }
    }

    void setWaitingReceiver(QueueReceiver r)
    {
    }

    void registerDeliverAllCompleteListener(Object listener)
    {
    }

    /** what connection consumers gave the session, for run() on a ServerSession's thread */
    private Vector loaded = new Vector();

    /**
     * a connection consumer's message for the session's listener, if the consumer's selector takes
     * it
     */
    public void loadMessage(MessageConsumer c, progress.message.zclient.Envelope env)
        throws JMSException
    {
        // A consumer without a selector takes every message; a rejected envelope is acknowledged
        // through the consumer's handler session and never reaches the listener.
        Message m = c.createMessage(env);
        if (c.selector == null || c.selector.match(m))
            loaded.addElement(new ListenerMessagePair(messageListener, m));
        else
            c.acknowledge(env, acknowledgeMode);
    }

    /**
     * Hands each consumer's queued messages to its listener, one at a time across the consumers,
     * until the thread is stopped. Another thread (a ServerSession's) delivers what connection
     * consumers loaded, acknowledging each after its listener, and returns.
     */
    public void run()
    {
        Thread me = Thread.currentThread();
        // Runs only on a thread other than the delivery thread and drains the loaded pairs in the
        // order they arrived.
        while (me != processingThread && !loaded.isEmpty())
        {
            ListenerMessagePair p = (ListenerMessagePair) loaded.remove(0);
            try
            {
                // The acknowledgement follows onMessage, so if the listener throws it is skipped,
                // and the error goes to the connection's exception handling.
                p.listener.onMessage(p.message);
                MessageConsumer c = p.message.getConsumer();
                // A queue receiver's message is acknowledged in the session's transaction under
                // the receiver's client ID; any other consumer acknowledges through its own
                // method.
                if (c instanceof QueueReceiver)
                    transaction.acknowledgeQmsg(p.message.getEnvelope(),
                        ((QueueReceiver) c).getClientIdValue());
                else
                    c.acknowledge(p.message.getEnvelope(), acknowledgeMode);
            }
            catch (Exception e)
            {
                String text = prAccessor.getString("SSN_EXCEPT_IN_MSG_LSTNR") + e;
                connection.notifyException(jmsException(new Exception(text, e)));
            }
        }
        // The delivery loop ends once processingThread stops holding this thread or the session
        // begins closing.
        while (processingThread == me && !closing)
        {
            boolean any = false;
            // A snapshot taken each pass, so consumers added or removed during a listener call do
            // not disturb the loop.
            Object[] cs = consumers.toArray();
            // The thread is checked again before each consumer, so a stop takes effect between two
            // listener calls.
            for (int i = 0; i < cs.length && processingThread == me; i++)
            {
                MessageConsumer c = (MessageConsumer) cs[i];
                MessageListener l = c.messageListener;
                try
                {
                    // A queue receiver with a listener sends a get request before its queue is
                    // polled; if that fails, the error is reported and polling still goes ahead.
                    if (l != null && c instanceof QueueReceiver)
                        ((QueueReceiver) c).makeGetRequest();
                }
                catch (EGeneralException e)
                {
                    connection.notifyException(jmsException(e));
                }
                // Consumers without a listener and closing consumers are skipped; taking one
                // message per consumer per pass takes turns: with 3 messages for one consumer and
                // 1 for another, the passes deliver 2, then 1, then 1, and then the thread waits.
                Message m = l == null || c.isClosing() ? null
                    : c.getReceivedMessagesQueue().nextMessageIfAny();
                if (m == null)
                    continue;
                any = true;
                try
                {
                    // prepareReceivedMessage does the acknowledgement bookkeeping before the
                    // listener runs, so in AUTO_ACKNOWLEDGE mode the message is acknowledged even
                    // if the listener throws.
                    l.onMessage(c.prepareReceivedMessage(m));
                }
                catch (Exception e)
                {
                    String text = prAccessor.getString("SSN_EXCEPT_IN_MSG_LSTNR") + e;
                    connection.notifyException(jmsException(new Exception(text, e)));
                }
                // Cleared after every listener call, whether it returned or threw.
                setCurrentMessage(null);
            }
            // The thread waits only after a whole pass found nothing; a notify or the timeout
            // starts the next pass, and an interrupt ends the thread.
            if (!any)
            {
                try
                {
                    waitForRequests();
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    public void setMessageListener(MessageListener l) throws JMSException
    {
        // This listener is only stored; loadMessage pairs it with each message a connection
        // consumer loads.
        messageListener = l;
    }

    public MessageListener getMessageListener() throws JMSException
    {
        return messageListener;
    }

    // messages

    public javax.jms.Message createMessage() throws JMSException
    {
        return new Message();
    }

    public javax.jms.TextMessage createTextMessage() throws JMSException
    {
        return new TextMessage();
    }

    public javax.jms.TextMessage createTextMessage(String text) throws JMSException
    {
        TextMessage m = new TextMessage();
        m.setText(text);
        return m;
    }

    public javax.jms.BytesMessage createBytesMessage() throws JMSException
    {
        return new BytesMessage();
    }

    public javax.jms.MapMessage createMapMessage() throws JMSException
    {
        return new MapMessage();
    }

    public javax.jms.StreamMessage createStreamMessage() throws JMSException
    {
        return new StreamMessage();
    }

    public javax.jms.ObjectMessage createObjectMessage() throws JMSException
    {
        return new ObjectMessage();
    }

    public javax.jms.ObjectMessage createObjectMessage(Serializable o) throws JMSException
    {
        ObjectMessage m = new ObjectMessage();
        // The object is serialized now, so later changes to it are not in the message, and an
        // object that cannot be serialized fails here with MessageFormatException.
        m.setObject(o);
        return m;
    }

    // what a session of the other domain offers: refused here, the domain's session overrides it

    static IllegalStateException wrongDomain()
    {
        return new IllegalStateException("");
    }

    public javax.jms.MessageProducer createProducer(Destination d) throws JMSException
    {
        // The destination is cast to the session's domain type, so a topic given to a queue
        // session fails with ClassCastException, not JMSException.
        if (this instanceof javax.jms.QueueSession)
            return ((javax.jms.QueueSession) this).createSender((javax.jms.Queue) d);
        if (this instanceof javax.jms.TopicSession)
            return ((javax.jms.TopicSession) this).createPublisher((javax.jms.Topic) d);
        throw wrongDomain();
    }

    public javax.jms.MessageConsumer createConsumer(Destination d) throws JMSException
    {
        return createConsumer(d, null, false);
    }

    public javax.jms.MessageConsumer createConsumer(Destination d, String sel) throws JMSException
    {
        return createConsumer(d, sel, false);
    }

    public javax.jms.MessageConsumer createConsumer(Destination d, String sel, boolean noLocal)
        throws JMSException
    {
        // A queue receiver takes only the destination and the selector, so noLocal has no effect
        // here.
        if (this instanceof javax.jms.QueueSession)
            return ((javax.jms.QueueSession) this).createReceiver((javax.jms.Queue) d, sel);
        if (this instanceof javax.jms.TopicSession)
            return ((javax.jms.TopicSession) this).createSubscriber(
                (javax.jms.Topic) d, sel, noLocal);
        throw wrongDomain();
    }

    public javax.jms.Queue createQueue(String name) throws JMSException
    {
        throw wrongDomain();
    }

    public javax.jms.Topic createTopic(String name) throws JMSException
    {
        throw wrongDomain();
    }

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic t, String name)
        throws JMSException
    {
        // Goes through the four-argument form with no selector and noLocal false, so a subclass
        // that overrides only that form handles both.
        return createDurableSubscriber(t, name, null, false);
    }

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic t, String name,
        String sel, boolean noLocal) throws JMSException
    {
        throw wrongDomain();
    }

    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue q) throws JMSException
    {
        throw wrongDomain();
    }

    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue q, String sel) throws JMSException
    {
        throw wrongDomain();
    }

    public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException
    {
        throw wrongDomain();
    }

    public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException
    {
        throw wrongDomain();
    }

    public void unsubscribe(String name) throws JMSException
    {
        throw wrongDomain();
    }
}
