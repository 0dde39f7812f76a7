/*
 * Each test starts a Broker on a free loopback port, an XA topic connection for alice and a plain
 * started subscriber for bob on xa.news. tearDown closes both connections and stops the broker.
 * Tests drive XAResource start, end, prepare, commit, rollback and recover, and use bob's
 * subscriber to check whether published text arrives, when, and in what order. Branches come from
 * xid(n), which builds a new object on every call, so the tests rely on a branch being matched by
 * its ids rather than by object identity. Refused calls are checked by their XAException error
 * code.
 */
package progress.message.jclient.xa;

import static org.junit.Assert.*;

import javax.jms.Session;
import javax.jms.TextMessage;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import broker.Broker;

/**
 * XA topic sessions through the broker stand-in on loopback: work published in a branch is
 * delivered when the transaction manager commits it.
 */
public class XATest
{
    private Broker broker;
    private javax.jms.XATopicConnection xcon;
    private javax.jms.TopicConnection con;
    /**
     * Receives whatever the XA sessions publish on xa.news; it is the tests' only view of what was
     * committed.
     */
    private javax.jms.TopicSubscriber sub;

    /**
     * Only the global id varies: it is the single byte n, so values above 127 would wrap when
     * cast. The format id and branch qualifier are fixed.
     */
    static Xid xid(final int n)
    {
        return new Xid()
        {
            public int getFormatId() { return 7; }
            public byte[] getGlobalTransactionId() { return new byte[] { (byte) n }; }
            public byte[] getBranchQualifier() { return new byte[] { 1 }; }
        };
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the broker take any free port, which getPort reports for the URLs below.
        broker = new Broker(0, null);
        broker.start();
        String url = "tcp://localhost:" + broker.getPort();
        xcon = new XATopicConnectionFactory(url).createXATopicConnection("alice", "pw");
        con = new progress.message.jclient.TopicConnectionFactory(url, "bob", "pw").createTopicConnection();
        javax.jms.TopicSession s = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        sub = s.createSubscriber(s.createTopic("xa.news"));
        // Without start, bob's subscriber would receive nothing. The XA connection is never
        // started because it only publishes.
        con.start();
    }

    @After
    public void tearDown() throws Exception
    {
        xcon.close();
        con.close();
        broker.shutdown();
    }

    /** starts a branch of the resource's session, publishes a text in it and ends it */
    private static void publish(javax.jms.XATopicSession xs, Xid x, String text) throws Exception
    {
        // TMNOFLAGS begins a new branch for x. The publish then happens inside it, and end with
        // TMSUCCESS marks the branch's work complete so it can be prepared or committed.
        xs.getXAResource().start(x, XAResource.TMNOFLAGS);
        javax.jms.TopicSession ts = xs.getTopicSession();
        ts.createPublisher(ts.createTopic("xa.news")).publish(ts.createTextMessage(text));
        xs.getXAResource().end(x, XAResource.TMSUCCESS);
    }

    @Test(timeout = 30000)
    public void twoPhaseCommitDeliversRollbackDoesNot() throws Exception
    {
        javax.jms.XATopicSession xs = xcon.createXATopicSession();
        XAResource r = xs.getXAResource();
        publish(xs, xid(1), "committed");
        // Getting nothing within 500 ms shows the publish is held back while the branch is open.
        assertNull("delivered before commit", sub.receive(500));
        // Two-phase path: prepare must vote XA_OK before commit is called with onePhase false.
        assertEquals(XAResource.XA_OK, r.prepare(xid(1)));
        r.commit(xid(1), false);
        assertEquals("committed", ((TextMessage) sub.receive(5000)).getText());

        publish(xs, xid(2), "rolled back");
        // Rolling back after end discards "rolled back". xid(3) is then committed with onePhase
        // true and no prepare.
        r.rollback(xid(2));
        publish(xs, xid(3), "one phase");
        r.commit(xid(3), true);
        assertEquals("one phase", ((TextMessage) sub.receive(5000)).getText());
        // This final empty receive shows the rolled-back text never arrives, not even after the
        // committed one.
        assertNull(sub.receive(500));
    }

    @Test(timeout = 30000)
    public void factoriesMakeAConnectionForAnotherUserAfterTheFirst() throws Exception
    {
        String url = "tcp://localhost:" + broker.getPort();
        XATopicConnectionFactory tf = new XATopicConnectionFactory(url);
        // The XA factory also hands out a plain topic connection. Making one for alice first
        // checks that a later XA connection for carol gets its own underlying connection.
        javax.jms.TopicConnection alice = tf.createTopicConnection("alice", "pw");
        XATopicConnection carol = (XATopicConnection) tf.createXATopicConnection("carol", "pw");
        assertNotSame(alice, carol.getTopicConnection());
        XAQueueConnectionFactory qf = new XAQueueConnectionFactory(url);
        // The queue factory is checked the same way; each connection is closed at once, since only
        // its creation matters.
        qf.createQueueConnection("alice", "pw").close();
        qf.createXAQueueConnection("carol", "pw").close();
        carol.close();
        alice.close();
    }

    @Test(timeout = 30000)
    public void suspendedResumedAndJoinedWorkCommitsAsOne() throws Exception
    {
        javax.jms.XATopicSession xs = xcon.createXATopicSession();
        XAResource r = xs.getXAResource();
        r.start(xid(6), XAResource.TMNOFLAGS);
        javax.jms.TopicSession ts = xs.getTopicSession();
        javax.jms.TopicPublisher p = ts.createPublisher(ts.createTopic("xa.news"));
        p.publish(ts.createTextMessage("first"));
        // TMSUSPEND detaches the branch without ending it and TMRESUME reattaches it. After end,
        // TMJOIN adds more work to the same xid, so all three publishes belong to one branch.
        r.end(xid(6), XAResource.TMSUSPEND);
        r.start(xid(6), XAResource.TMRESUME);
        p.publish(ts.createTextMessage("second"));
        r.end(xid(6), XAResource.TMSUCCESS);
        r.start(xid(6), XAResource.TMJOIN);
        p.publish(ts.createTextMessage("third"));
        r.end(xid(6), XAResource.TMSUCCESS);
        assertNull("delivered before commit", sub.receive(500));
        // A one-phase commit with no prepare releases all three messages, in publish order.
        r.commit(xid(6), true);
        assertEquals("first", ((TextMessage) sub.receive(5000)).getText());
        assertEquals("second", ((TextMessage) sub.receive(5000)).getText());
        assertEquals("third", ((TextMessage) sub.receive(5000)).getText());
    }

    /**
     * The call depends on the expected code: XAER_DUPID is provoked by starting an existing xid,
     * any other code by a two-phase commit.
     */
    private static void assertRefused(int code, XAResource r, Xid x) throws Exception
    {
        try
        {
            if (code == XAException.XAER_DUPID)
                r.start(x, XAResource.TMNOFLAGS);
            else
                r.commit(x, false);
            // fail throws AssertionError, not XAException, so it escapes the catch and the test
            // fails.
            fail("not refused: " + code);
        }
        catch (XAException e)
        {
            assertEquals(code, e.errorCode);
        }
    }

    /** another resource (as after a restart) recovers a prepared branch and commits it */
    @Test(timeout = 30000)
    public void recoverListsPreparedBranchesAndUnknownXidsAreRefused() throws Exception
    {
        javax.jms.XATopicSession xs = xcon.createXATopicSession();
        XAResource r = xs.getXAResource();
        publish(xs, xid(4), "recovered");
        assertEquals(XAResource.XA_OK, r.prepare(xid(4)));
        XAResource other = xcon.createXATopicSession().getXAResource();
        // The prepared branch still exists, so starting xid(4) again, even on another resource, is
        // refused with XAER_DUPID.
        assertRefused(XAException.XAER_DUPID, other, xid(4));
        // TMSTARTRSCAN begins a recovery scan. Exactly one branch is prepared at this point.
        Xid[] prepared = other.recover(XAResource.TMSTARTRSCAN);
        assertEquals(1, prepared.length);
        // The recovered id is compared with an XidImpl built from xid(4), so equality goes through
        // XidImpl's equals.
        assertEquals(new progress.message.xa.XidImpl(xid(4)), prepared[0]);
        other.commit(xid(4), false);
        assertEquals("recovered", ((TextMessage) sub.receive(5000)).getText());
        // Once committed, the branch is no longer listed as prepared.
        assertEquals(0, other.recover(XAResource.TMSTARTRSCAN).length);
        // xid(7) was never started. xid(4) has already been committed through other, so r no
        // longer knows it either.
        assertRefused(XAException.XAER_NOTA, other, xid(7));
        assertRefused(XAException.XAER_NOTA, r, xid(4));
    }

    /** a queue reception in a rolled-back branch is given again, and its ack is dropped by the broker */
    @Test(timeout = 30000)
    public void receptionInRolledBackBranchComesAgain() throws Exception
    {
        String url = "tcp://localhost:" + broker.getPort();
        javax.jms.QueueConnection qc = new progress.message.jclient.QueueConnectionFactory(url).createQueueConnection();
        javax.jms.QueueSession s = qc.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Queue q = s.createQueue("xa.orders");
        // One message is put on the queue by a plain session before any XA receiver exists.
        s.createSender(q).send(s.createTextMessage("order"));
        javax.jms.XAQueueConnection xq = new XAQueueConnectionFactory(url).createXAQueueConnection();
        javax.jms.XAQueueSession xs = xq.createXAQueueSession();
        XAResource r = xs.getXAResource();
        javax.jms.QueueReceiver rc = xs.getQueueSession().createReceiver(q);
        ((XAQueueConnection) xq).getQueueConnection().start(); // xq.start() does not reach it
        // Two rounds. In the first (n = 8) the message arrives fresh; after xid(8) is rolled back
        // it comes again in the second round flagged as redelivered.
        for (int n = 8; n <= 9; n++)
        {
            r.start(xid(n), XAResource.TMNOFLAGS);
            TextMessage m = (TextMessage) rc.receive(5000);
            assertEquals("order", m.getText());
            assertEquals(n == 9, m.getJMSRedelivered());
            r.end(xid(n), XAResource.TMSUCCESS);
            r.rollback(xid(n));
        }
        // After the second rollback the message is still queued, which the plain session's
        // receiver shows once qc is started.
        rc.close();
        qc.start();
        assertEquals("order", ((TextMessage) s.createReceiver(q).receive(5000)).getText());
        xq.close();
        qc.close();
    }
}
