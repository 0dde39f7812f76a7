/*
 * Tests local transactions of topic sessions against a broker started for each test. setUp opens a
 * started connection with a client ID and a plain non-transacted session, which publishes or
 * subscribes outside the transaction. The tests check that publishing waits for commit and
 * rollback discards, that a durable subscription gives back rolled-back receptions, and which
 * calls are refused on closed or transacted sessions.
 */
package progress.message.jclient;

import static org.junit.Assert.*;


import javax.jms.IllegalStateException;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import broker.Broker;

/**
 * Local transactions of topic sessions through the broker stand-in on loopback.
 */
public class TransactionTest
{
    private Broker broker;
    private javax.jms.TopicConnection con;
    private javax.jms.TopicSession plain;
    private javax.jms.Topic topic;

    @Before
    public void setUp() throws Exception
    {
        broker = new Broker(0, null);
        broker.start();
        con = new TopicConnectionFactory("tcp://localhost:" + broker.getPort(), "alice", "pw").createTopicConnection();
        // The client ID is needed for the durable subscriber in the reception test.
        con.setClientID("tx");
        plain = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        topic = plain.createTopic("txn.news");
        // The connection is started here, so receives in the tests can get messages.
        con.start();
    }

    @After
    public void tearDown() throws Exception
    {
        con.close();
        broker.shutdown();
    }

    @Test(timeout = 30000)
    public void publicationsAreDeliveredOnCommitOnly() throws Exception
    {
        javax.jms.TopicSubscriber sub = plain.createSubscriber(topic);
        // A transacted session; JMS ignores the acknowledge mode when transacted is true.
        javax.jms.TopicSession ts = con.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
        javax.jms.TopicPublisher p = ts.createPublisher(topic);
        p.publish(ts.createTextMessage("one"));
        p.publish(ts.createTextMessage("two"));
        // Publications of a transacted session are held back until commit.
        assertNull("delivered before commit", sub.receive(500));
        ts.commit();
        assertEquals("one", ((TextMessage) sub.receive(5000)).getText());
        assertEquals("two", ((TextMessage) sub.receive(5000)).getText());

        p.publish(ts.createTextMessage("dropped"));
        // Rollback discards "dropped", so after the next commit only "three" arrives and nothing
        // follows it.
        ts.rollback();
        p.publish(ts.createTextMessage("three"));
        ts.commit();
        assertEquals("three", ((TextMessage) sub.receive(5000)).getText());
        assertNull(sub.receive(500));
    }

    /** a durable subscription: the broker keeps what the session received until it commits */
    @Test(timeout = 30000)
    public void rolledBackReceptionsComeAgainCommittedOnesDoNot() throws Exception
    {
        javax.jms.TopicSession ts = con.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
        javax.jms.TopicSubscriber sub = ts.createDurableSubscriber(topic, "d");
        javax.jms.TopicPublisher p = plain.createPublisher(topic);
        p.publish(plain.createTextMessage("a"));
        p.publish(plain.createTextMessage("b"));
        TextMessage a = (TextMessage) sub.receive(5000);
        assertEquals("a", a.getText());
        // A first delivery is not marked as redelivered.
        assertFalse(a.getJMSRedelivered());
        // The commit acknowledges "a", so it never comes again.
        ts.commit();
        assertEquals("b", ((TextMessage) sub.receive(5000)).getText());
        // Rollback returns the received but uncommitted "b", which comes again marked as
        // redelivered.
        ts.rollback();
        TextMessage b = (TextMessage) sub.receive(5000);
        assertEquals("b", b.getText());
        assertTrue(b.getJMSRedelivered());
        // Closing and reopening the subscriber before a commit still leaves "b" pending on the
        // durable subscription.
        sub.close();
        sub = ts.createDurableSubscriber(topic, "d");
        assertEquals("b", ((TextMessage) sub.receive(5000)).getText());
        // Once "b" is committed, a reopened subscriber finds nothing.
        ts.commit();
        sub.close();
        sub = ts.createDurableSubscriber(topic, "d");
        assertNull("a committed reception came again", sub.receive(500));
    }

    @Test(timeout = 30000)
    public void closedSessionsAndRecoverOfATransactedOneAreRefused() throws Exception
    {
        javax.jms.TopicSession ts = con.createTopicSession(true, Session.AUTO_ACKNOWLEDGE);
        // recover is refused on a transacted session.
        assertThrows(IllegalStateException.class, ts::recover);
        ts.close();
        plain.close();
        // After close, commit and rollback are refused, and so is recover on the closed
        // non-transacted session.
        assertThrows(IllegalStateException.class, ts::commit);
        assertThrows(IllegalStateException.class, ts::rollback);
        assertThrows(IllegalStateException.class, plain::recover);
    }
}
