package progress.message.jclient.aspi;

import javax.jms.JMSException;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;

import progress.message.jclient.DurableSubscriber;
import progress.message.jclient.MessageConsumer;
import progress.message.jclient.QueueConnection;
import progress.message.jclient.QueueReceiver;
import progress.message.jclient.TopicConnection;
import progress.message.jclient.TopicSubscriber;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * A consumer of a connection (not of a session) for an application server's ServerSessionPool,
 * on a queue receiver, topic subscriber or durable subscriber of its own.
 */
public class ConnectionConsumer implements javax.jms.ConnectionConsumer, IMessageHandler
{
    private ServerSessionPool pool;
    private MessageConsumer consumer;

    public ConnectionConsumer(QueueConnection c, javax.jms.Queue q, String selector, ServerSessionPool pool, int max)
        throws JMSException
    {
        this.pool = pool;
        // A null session with this object as handler, so arriving messages come to handleMessage
        // rather than to a session.
        consumer = new QueueReceiver(c, null, q, selector, this);
    }

    public ConnectionConsumer(TopicConnection c, javax.jms.Topic t, String selector, ServerSessionPool pool, int max)
        throws JMSException
    {
        this.pool = pool;
        consumer = new TopicSubscriber(c, null, t, selector, this);
    }

    public ConnectionConsumer(TopicConnection c, javax.jms.Topic t, String name, String selector, ServerSessionPool pool,
        int max) throws JMSException
    {
        this.pool = pool;
        // A durable consumer here never uses noLocal.
        consumer = new DurableSubscriber(c, null, name, t, selector, false, this);
    }

    /** what arrives is loaded into a server session of the pool, which is then started */
    public void handleMessage(progress.message.zclient.Session session, Envelope env)
    {
        try
        {
            if (consumer instanceof QueueReceiver)
            {
                // the receiver's credit: one less outstanding, asked again at its threshold
                ((QueueReceiver) consumer).decrementOutstandingRequested();
                ((QueueReceiver) consumer).makeGetRequest();
            }
            // The message is loaded into the pool's server session, and that session is started
            // only once the load has returned.
            ServerSession s = pool.getServerSession();
            ((progress.message.jclient.Session) s.getSession()).loadMessage(consumer, env);
            s.start();
        }
        catch (Exception e)
        {
            // Any exception, whether from the credit request, the pool, the load or start, stops
            // here. The envelope is ended with handlerDone(true, false).
            env.handlerDone(true, false);
        }
    }

    public ServerSessionPool getServerSessionPool() throws JMSException
    {
        return pool;
    }

    public void close() throws JMSException
    {
        // Only the consumer is closed; the pool is left as it is.
        consumer.close();
    }
}
