/*
 * Keeps the subscribers, durable subscribers and publishers made in one publish/subscribe session,
 * starts and stops their delivery, and closes them all when the session closes. Plain subscribers
 * go in subscribers, durable ones go by name in durableSubscribers, and both kinds also go in the
 * inherited consumers list; publishers go only in publishers. The constructor registers with the
 * connection, begins a transaction when the session is transactional, and starts delivery at once
 * if the connection is already started. unsubscribe works outside this session's connection: it
 * opens a short-lived connection under the subscription's app id to drop the stored subscription.
 */
package progress.message.jclient;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.zclient.SessionConfig;

/**
 * A publish/subscribe session: its subscribers share the session's connection, each durable
 * subscriber has a connection of its own.
 */
public class TopicSession extends Session implements javax.jms.TopicSession
{
    /**
     * Filled by addSubscriber and emptied by removeSubscriber, always together with consumers.
     */
    Vector subscribers = new Vector();
    /**
     * Appended by createPublisher and shrunk by TopicPublisher.close.
     */
    Vector publishers = new Vector();
    /**
     * Keyed by subscription name; a second registration under the same name replaces the map
     * entry, but consumers then holds both subscribers.
     */
    Hashtable durableSubscribers = new Hashtable();

    public TopicSession(TopicConnection connection, boolean transacted, int acknowledgeMode) throws JMSException
    {
        super(connection, transacted, acknowledgeMode);
        connection.addSession(this);
        try
        {
            if (transactional)
                transaction.beginWork();
        }
        catch (EGeneralException e)
        {
            throw jmsException(e);
        }
        // A session created on a connection that is already started begins delivering here instead
        // of waiting for a later start.
        if (connection.isStarted())
            enableDelivery();
    }

    void addSubscriber(TopicSubscriber s)
    {
        subscribers.addElement(s);
        consumers.addElement(s);
    }

    void removeSubscriber(TopicSubscriber s)
    {
        subscribers.removeElement(s);
        consumers.removeElement(s);
    }

    void registerDurableSubscriber(String name, DurableSubscriber s)
    {
        durableSubscribers.put(name, s);
        consumers.addElement(s);
    }

    void unregisterDurableSubscriber(String name)
    {
        // For an unknown name, remove returns null, and removeElement then searches consumers for
        // a null element.
        consumers.removeElement(durableSubscribers.remove(name));
    }

    /** starts the session's connection, its durable subscribers' and the delivery thread */
    void enableDelivery() throws JMSException
    {
        try
        {
            // Client session delivery starts first, then each durable subscription; the loop runs
            // over a clone so it sees a fixed set even if the table changes while it runs.
            clientSession.startDelivery();
            for (Enumeration e = ((Hashtable) durableSubscribers.clone()).elements(); e.hasMoreElements(); )
                ((DurableSubscriber) e.nextElement()).startSubscription();
        }
        catch (EGeneralException e)
        {
            throw jmsException(e);
        }
        // Reached only if every start succeeded; an EGeneralException leaves the processing thread
        // stopped.
        startProcessingThread();
    }

    void disableDelivery() throws JMSException
    {
        // Stops in the reverse order of enableDelivery: the processing thread first, so nothing is
        // processed while the underlying delivery shuts down.
        stopProcessingThread();
        try
        {
            clientSession.stopDelivery();
            for (Enumeration e = ((Hashtable) durableSubscribers.clone()).elements(); e.hasMoreElements(); )
                ((DurableSubscriber) e.nextElement()).stopSubscription();
        }
        catch (EGeneralException e)
        {
            throw jmsException(e);
        }
    }

    public void close() throws JMSException
    {
        // A second close returns at once.
        if (isClosing())
            return;
        JMSException exc = null;
        // A snapshot is taken because closing a publisher removes it from publishers, which would
        // shift indexes if that list were walked directly.
        Vector all = new Vector(subscribers);
        all.addAll(durableSubscribers.values());
        all.addAll(publishers);
        for (int i = 0; i < all.size(); i++)
        {
            try
            {
                // Subscribers and durable subscribers are both MessageConsumer; everything else in
                // the list is a publisher.
                if (all.elementAt(i) instanceof MessageConsumer)
                    ((MessageConsumer) all.elementAt(i)).close();
                else
                    ((TopicPublisher) all.elementAt(i)).close();
            }
            catch (JMSException e)
            {
                // Every member is closed even if an earlier one failed; only the first
                // JMSException is kept.
                if (exc == null)
                    exc = e;
            }
        }
        ((TopicConnection) connection).removeSession(this);
        super.close();
        if (exc != null)
            throw exc;
    }

    public javax.jms.Topic createTopic(String name) throws JMSException
    {
        if (isClosing())
            throw getClosedException();
        return new Topic(name);
    }

    public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException
    {
        if (isClosing())
            throw getClosedException();
        return new TemporaryTopic(this);
    }

    public javax.jms.TopicPublisher createPublisher(javax.jms.Topic topic) throws JMSException
    {
        if (isClosing())
            throw getClosedException();
        TopicPublisher p = new TopicPublisher(this, topic);
        publishers.addElement(p);
        return p;
    }

    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic) throws JMSException
    {
        return createSubscriber(topic, null, false);
    }

    public javax.jms.TopicSubscriber createSubscriber(javax.jms.Topic topic, String selector, boolean noLocal) throws JMSException
    {
        if (isClosing())
            throw getClosedException();
        return new TopicSubscriber(this, topic, selector, noLocal);
    }

    public javax.jms.TopicSubscriber createDurableSubscriber(javax.jms.Topic topic, String name, String selector, boolean noLocal) throws JMSException
    {
        if (isClosing())
            throw getClosedException();
        // Unlike plain subscribers, a durable subscriber gets the connection as well as the
        // session.
        return new DurableSubscriber(connection, this, name, topic, selector, noLocal);
    }

    /**
     * Ends a durable subscription: a connection under the subscription's app id asks the broker
     * to drop what it keeps for that app id ("#").
     */
    public void unsubscribe(String name) throws JMSException
    {
        // A name still registered in this session is in use, so it cannot be unsubscribed; the
        // name is the exception's message.
        if (durableSubscribers.get(name) != null)
            throw new javax.jms.IllegalStateException(name);
        try
        {
            // The app id is the durable prefix, then the client ID, then "$" and the name, so
            // client ID c1 and name s give the prefix followed by c1$s.
            progress.message.zclient.Connection c = new progress.message.zclient.Connection(
                SessionConfig.JMS_DURABLE_APPID_PREFIX + connection.getClientID() + "$" + name, null,
                new progress.message.zclient.MessageHandler());
            c.connect(connection.zClient, clientSession.getClientId());
            progress.message.zclient.Message m = new progress.message.zclient.Message(c.getAdminPrefix() + ".unsubscribe");
            // The request body is an int 0 followed by "#", sent to the admin prefix plus
            // ".unsubscribe", and the connection is dropped once the request returns.
            m.writeInt(0);
            m.writeUTF("#");
            c.getDefaultSession().request(m);
            c.disconnect(true);
        }
        catch (EGeneralException e)
        {
            throw jmsException(e);
        }
        catch (java.io.IOException e)
        {
            throw jmsException(e);
        }
    }
}
