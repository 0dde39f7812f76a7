/*
 * Tests connection consumers against a broker started for each test on a free port. A one-session
 * pool stands in for an application server: the consumer loads messages into that session, start
 * hands the session to a single-thread executor, and the session's listener puts each message on
 * the got queue. The tests then poll that queue with a timeout. A null result means nothing
 * arrived in time.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import broker.Broker;

/**
 * Connection consumers handing messages to the sessions of an application server's pool, through
 * the broker stand-in on loopback.
 */
public class ConnectionConsumerTest
{
    private Broker broker;
    private javax.jms.Connection con;
    /**
     * One thread plays the application server that runs the server session.
     */
    private ExecutorService appServer = Executors.newSingleThreadExecutor();
    /**
     * Filled by the listener on the executor thread and drained by the test thread, so it must be
     * a thread-safe queue.
     */
    private BlockingQueue<javax.jms.Message> got = new LinkedBlockingQueue<javax.jms.Message>();

    @Before
    public void setUp() throws Exception
    {
        broker = new Broker(0, null);
        broker.start();
    }

    @After
    public void tearDown() throws Exception
    {
        // Each test must set con, because tearDown closes it before the broker shuts down.
        appServer.shutdown();
        con.close();
        broker.shutdown();
    }

    /** a pool of one server session, whose session's listener takes what it is given */
    private ServerSessionPool pool(final javax.jms.Session ss) throws Exception
    {
        // The listener must be set before the consumer loads the session, because running the
        // session hands each loaded message to it.
        ss.setMessageListener(got::add);
        final javax.jms.ServerSession server = new javax.jms.ServerSession()
        {
            public javax.jms.Session getSession() { return ss; }
            // javax.jms.Session extends Runnable, so the executor runs the session, and that
            // delivers what the consumer loaded into it.
            public void start() { appServer.execute(ss); }
        };
        // The pool always returns the same server session.
        return () -> server;
    }

    private TextMessage message(javax.jms.Session s, int n) throws Exception
    {
        TextMessage m = s.createTextMessage("job " + n);
        m.setIntProperty("n", n);
        return m;
    }

    private String next(long ms) throws Exception
    {
        // poll gives null when the time runs out, so next returns null for no message.
        TextMessage m = (TextMessage) got.poll(ms, TimeUnit.MILLISECONDS);
        return m == null ? null : m.getText();
    }

    @Test(timeout = 30000)
    public void topicConsumerLoadsSelectedMessagesIntoAServerSessionUntilClosed() throws Exception
    {
        javax.jms.TopicConnection tc = new TopicConnectionFactory("tcp://localhost:" + broker.getPort()).createTopicConnection();
        con = tc;
        javax.jms.TopicSession s = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = s.createTopic("jobs");
        // The selector "n > 1" drops job 1, so the first thing the listener sees must be job 2.
        // The last argument allows at most one message per server session load.
        javax.jms.ConnectionConsumer cc = tc.createConnectionConsumer(t, "n > 1",
            pool(tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE)), 1);
        tc.start();
        javax.jms.TopicPublisher p = s.createPublisher(t);
        p.publish(message(s, 1));
        p.publish(message(s, 2));
        assertEquals("job 2", next(5000));
        cc.close();
        p.publish(message(s, 3));
        // Once the consumer is closed, job 3 must not reach the session within half a second.
        assertNull(next(500));
    }

    @Test(timeout = 30000)
    public void durableTopicConsumerClosesAndSoDoesItsConnection() throws Exception
    {
        javax.jms.TopicConnection tc = new TopicConnectionFactory("tcp://localhost:" + broker.getPort()).createTopicConnection();
        con = tc;
        // The client ID is set before the durable consumer is made, because it is part of the
        // subscription's identity.
        tc.setClientID("cc");
        javax.jms.TopicSession s = tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = s.createTopic("jobs");
        // Subscription name "d" and a null selector, so every message on the topic is taken.
        javax.jms.ConnectionConsumer cc = tc.createDurableConnectionConsumer(t, "d", null,
            pool(tc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE)), 1);
        tc.start();
        s.createPublisher(t).publish(message(s, 1));
        assertEquals("job 1", next(5000));
        cc.close();
        // tearDown closes con again, and JMS makes a second close of a connection do nothing.
        tc.close();
    }

    @Test(timeout = 30000)
    public void queueConsumerTakesEachMessageOnceAndAcknowledgesIt() throws Exception
    {
        javax.jms.QueueConnection qc = new QueueConnectionFactory("tcp://localhost:" + broker.getPort()).createQueueConnection();
        con = qc;
        javax.jms.QueueSession s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Queue q = s.createQueue("work");
        javax.jms.ConnectionConsumer cc = qc.createConnectionConsumer(q, null,
            pool(qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE)), 1);
        qc.start();
        javax.jms.QueueSender sender = s.createSender(q);
        for (int i = 1; i <= 5; i++)
            sender.send(message(s, i));
        // The queue keeps the order it was sent in, so jobs 1 to 5 arrive in order through the one
        // session.
        for (int i = 1; i <= 5; i++)
            assertEquals("job " + i, next(5000));
        cc.close();
        // A new receiver on the same queue finds nothing, which shows AUTO_ACKNOWLEDGE removed
        // each message the consumer delivered.
        assertNull("acknowledged messages came back", s.createReceiver(q).receive(500));
    }
}
