/*
 * Tests JMS point-to-point messaging by running a Broker on loopback and driving it through this
 * package's QueueConnectionFactory. Before each test, setUp starts a fresh broker, opens one
 * started connection with an auto-acknowledge session s and the queue "orders". tearDown closes
 * that connection and then shuts the broker down, so no state carries from one test to the next.
 * The tests cover synchronous and listener delivery, acknowledgement, browsing, temporary queues,
 * selectors, transactions and QueueRequestor. Each test has a 30-second timeout, which also bounds
 * the waits that have no limit of their own.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import broker.Broker;

/**
 * JMS point-to-point through the broker stand-in on loopback.
 */
public class QueueTest
{
    private Broker broker;
    private javax.jms.QueueConnection con;
    private javax.jms.QueueSession s;
    private javax.jms.Queue q;

    @Before
    public void setUp() throws Exception
    {
        // The broker is given port 0, and the client URL is built from getPort() afterwards, not
        // from that 0.
        broker = new Broker(0, null);
        broker.start();
        con = new QueueConnectionFactory("tcp://localhost:" + broker.getPort()).createQueueConnection();
        s = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        q = s.createQueue("orders");
        // Under JMS, a connection delivers nothing to receivers or listeners until it is started.
        con.start();
    }

    @After
    public void tearDown() throws Exception
    {
        con.close();
        broker.shutdown();
    }

    private void send(javax.jms.Queue to, String... texts) throws Exception
    {
        // A sender is made for each call and closed after it. The texts go out in argument order,
        // which lets the tests assert the order they arrive in.
        javax.jms.QueueSender sender = s.createSender(to);
        for (String t : texts)
            sender.send(s.createTextMessage(t));
        sender.close();
    }

    private String text(javax.jms.Message m) throws Exception
    {
        return m == null ? null : ((javax.jms.TextMessage) m).getText();
    }

    @Test(timeout = 30000)
    public void sentMessageIsReceivedByReceiverAndListener() throws Exception
    {
        javax.jms.QueueReceiver r = s.createReceiver(q);
        // The queue starts empty, so receiveNoWait returns null at once.
        assertNull(r.receiveNoWait());
        send(q, "hello");
        javax.jms.Message got = r.receive(5000);
        assertEquals("hello", text(got));
        assertEquals("orders", ((javax.jms.Queue) got.getJMSDestination()).getQueueName());
        // A null here shows that the single message was taken by the first receive.
        assertNull(r.receive(300));
        // receive(0) waits for the next message
        javax.jms.QueueSession ss = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.QueueSender later = ss.createSender(q);
        // The delayed send runs on its own session ss. A JMS session must not be used by two
        // threads at once, and the main thread is blocked in r.receive(0) on s.
        new Thread(() -> {
            try
            {
                Thread.sleep(500);
                later.send(ss.createTextMessage("later"));
            }
            catch (Exception e)
            {
            }
        }).start();
        // Under JMS, receive(0) blocks with no limit. It returns only after "later" is sent, about
        // 500 ms from now.
        assertEquals("later", text(r.receive(0)));

        BlockingQueue<javax.jms.Message> heard = new LinkedBlockingQueue<javax.jms.Message>();
        javax.jms.QueueSession ls = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        ls.createReceiver(q).setMessageListener(heard::add);
        // r is closed before "a" and "b" are sent, so the listener on ls is the only consumer and
        // must get both, in order.
        r.close();
        send(q, "a", "b");
        assertEquals("a", text(heard.poll(5, TimeUnit.SECONDS)));
        assertEquals("b", text(heard.poll(5, TimeUnit.SECONDS)));
    }

    @Test(timeout = 30000)
    public void listenerHearsMessagesSentBeforeAndAfterStartAndDrainsTheQueue() throws Exception
    {
        // Messages 1 to 5 are sent while the connection is stopped and must be held. The test
        // expects all ten, in send order, once delivery starts.
        con.stop();
        BlockingQueue<javax.jms.Message> heard = new LinkedBlockingQueue<javax.jms.Message>();
        javax.jms.QueueSession ls = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        ls.createReceiver(q).setMessageListener(heard::add);
        send(q, "1", "2", "3", "4", "5");
        con.start();
        send(q, "6", "7", "8", "9", "10");
        for (int i = 1; i <= 10; i++)
            assertEquals(String.valueOf(i), text(heard.poll(5, TimeUnit.SECONDS)));
        ls.close();
        // With the listener closed, a fresh receiver finds nothing, which shows the listener
        // drained all ten messages.
        assertNull(s.createReceiver(q).receive(300));
    }

    @Test(timeout = 30000)
    public void acknowledgedMessageIsGoneUnacknowledgedOneComesBack() throws Exception
    {
        send(q, "one");
        javax.jms.QueueReceiver r = s.createReceiver(q);
        assertEquals("one", text(r.receive(5000)));
        r.close();
        javax.jms.QueueSession cs = con.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        send(q, "two", "three");
        r = cs.createReceiver(q);
        // In CLIENT_ACKNOWLEDGE mode, acknowledge covers what the session has consumed so far,
        // which is only "two" at this point. "three" is consumed next but never acknowledged.
        r.receive(5000).acknowledge();
        assertEquals("three", text(r.receive(5000)));
        // Closing cs with "three" unacknowledged returns it to the queue, so the receiver on s
        // gets it once more and then finds the queue empty.
        cs.close();
        r = s.createReceiver(q);
        javax.jms.Message again = r.receive(5000);
        assertEquals("three", text(again));
        assertNull(r.receive(300));
    }

    @Test(timeout = 30000)
    public void browserEnumeratesWithoutRemoving() throws Exception
    {
        send(q, "x", "y");
        QueueBrowser b = (QueueBrowser) s.createBrowser(q);
        java.util.Enumeration e = b.getEnumeration();
        StringBuilder seen = new StringBuilder();
        while (e.hasMoreElements())
            seen.append(text((javax.jms.Message) e.nextElement()));
        assertEquals("xy", seen.toString());
        // Once the enumeration is exhausted, the browser's buffer yields null. The browse also
        // left "x" and "y" on the queue for the receiver below.
        assertNull(b.messageBuffer.nextMessage()); // the browse has ended
        javax.jms.QueueReceiver r = s.createReceiver(q);
        assertEquals("x", text(r.receive(5000)));
        assertEquals("y", text(r.receive(5000)));
        // The loop waits until the browser's connection has seen the drop. After that, the
        // exhausted enumeration must throw NoSuchElementException rather than block or return an
        // element.
        broker.dropClients();
        while (b.connection.isConnected())
            Thread.sleep(10);
        try
        {
            e.nextElement();
            fail("no element comes once the broker is gone");
        }
        catch (java.util.NoSuchElementException x)
        {
        }
    }

    @Test(timeout = 30000)
    public void refusedBrowserLeavesItsSessionToCloseCleanly() throws Exception
    {
        javax.jms.QueueSession bs = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        try
        {
            // "n >" is an incomplete selector, so creating the browser throws
            // InvalidSelectorException. bs must still close without error after that.
            bs.createBrowser(q, "n >");
            fail("a bad selector is refused");
        }
        catch (javax.jms.InvalidSelectorException e)
        {
        }
        bs.close();
    }

    @Test(timeout = 30000)
    public void temporaryQueueWorksUntilItsConnectionCloses() throws Exception
    {
        javax.jms.QueueConnection c2 = new QueueConnectionFactory("tcp://localhost:" + broker.getPort())
            .createQueueConnection();
        javax.jms.QueueSession s2 = c2.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.TemporaryQueue tq = s2.createTemporaryQueue();
        c2.start();
        javax.jms.QueueReceiver r = s2.createReceiver(tq);
        // The send goes through s on the other connection, so any connection may send to c2's
        // temporary queue.
        send(tq, "tmp");
        assertEquals("tmp", text(r.receive(5000)));
        c2.close();
        try
        {
            // After c2 closes, a send to its temporary queue fails, and the exception's message is
            // SessionConfig.ERRMSG_QUEUE_NOT_FOUND.
            send(tq, "late");
            fail("a temporary queue is deleted with its connection");
        }
        catch (javax.jms.JMSException e)
        {
            assertEquals(progress.message.zclient.SessionConfig.ERRMSG_QUEUE_NOT_FOUND, e.getMessage());
        }
    }

    @Test(timeout = 30000)
    public void temporaryQueueRefusesAnotherConnectionsReceiverAndDeleteWhileReceiving() throws Exception
    {
        javax.jms.TemporaryQueue tq = s.createTemporaryQueue();
        javax.jms.QueueConnection c2 = new QueueConnectionFactory("tcp://localhost:" + broker.getPort())
            .createQueueConnection();
        try
        {
            // Only the connection that created a temporary queue may receive from it.
            c2.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createReceiver(tq);
            fail("a receiver from another connection is refused");
        }
        catch (javax.jms.JMSException e)
        {
        }
        c2.close();
        javax.jms.QueueReceiver r = s.createReceiver(tq);
        try
        {
            // delete is refused while r is open and succeeds after r.close().
            tq.delete();
            fail("a temporary queue with a receiver open is not deleted");
        }
        catch (javax.jms.JMSException e)
        {
        }
        r.close();
        tq.delete();
    }

    @Test(timeout = 30000)
    public void receiverSelectorIsAppliedByTheBroker() throws Exception
    {
        javax.jms.QueueSender sender = s.createSender(q);
        for (int n = 1; n <= 2; n++)
        {
            javax.jms.TextMessage m = s.createTextMessage("n" + n);
            m.setIntProperty("n", n);
            sender.send(m);
        }
        // Only "n2" matches "n > 1". "n1" stays on the queue for the unfiltered receiver below.
        javax.jms.QueueReceiver big = s.createReceiver(q, "n > 1");
        assertEquals("n2", text(big.receive(5000)));
        assertNull(big.receive(300));
        assertEquals("n1", text(s.createReceiver(q).receive(5000)));
        try
        {
            s.createReceiver(q, "n >");
            fail("a bad selector is refused");
        }
        catch (javax.jms.InvalidSelectorException e)
        {
        }
    }

    @Test(timeout = 30000)
    public void transactedSendArrivesOnCommitOnly() throws Exception
    {
        // In a transacted session the acknowledge mode is ignored. Sends wait for commit, and
        // rollback discards them.
        javax.jms.QueueSession ts = con.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
        javax.jms.QueueSender sender = ts.createSender(q);
        javax.jms.QueueReceiver r = s.createReceiver(q);
        sender.send(ts.createTextMessage("one"));
        assertNull("received before commit", r.receive(500));
        ts.commit();
        assertEquals("one", text(r.receive(5000)));
        sender.send(ts.createTextMessage("dropped"));
        ts.rollback();
        sender.send(ts.createTextMessage("two"));
        ts.commit();
        assertEquals("two", text(r.receive(5000)));
        // This null shows that "dropped", discarded by rollback, never arrived.
        assertNull(r.receive(500));
    }

    @Test(timeout = 30000)
    public void rolledBackReceptionComesAgainCommittedOneDoesNot() throws Exception
    {
        send(q, "a", "b");
        javax.jms.QueueSession ts = con.createQueueSession(true, Session.AUTO_ACKNOWLEDGE);
        javax.jms.QueueReceiver r = ts.createReceiver(q);
        javax.jms.Message a = r.receive(5000);
        assertEquals("a", text(a));
        assertFalse(a.getJMSRedelivered());
        // The commit consumes "a" for good. "b" is received next, but within a transaction that is
        // then rolled back.
        ts.commit();
        assertEquals("b", text(r.receive(5000)));
        ts.rollback();
        javax.jms.Message b = r.receive(5000);
        assertEquals("b", text(b));
        // A reception that was rolled back comes again with JMSRedelivered set. The second
        // rollback and the close return "b" to the queue for r on s.
        assertTrue(b.getJMSRedelivered());
        ts.rollback();
        ts.close();
        r = s.createReceiver(q);
        assertEquals("b", text(r.receive(5000)));
        assertNull("a committed reception came again", r.receive(500));
    }

    @Test(timeout = 30000)
    public void queueRequestorGetsTheReplySentToItsTemporaryQueue() throws Exception
    {
        final javax.jms.QueueSession rs = con.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
        // A sender created with a null destination takes its destination on each send. Here that
        // destination is the JMSReplyTo of the request.
        final javax.jms.QueueSender back = rs.createSender(null);
        rs.createReceiver(q).setMessageListener(m -> {
            try
            {
                back.send((javax.jms.Queue) m.getJMSReplyTo(), rs.createTextMessage("re: " + text(m)));
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        // QueueRequestor sends "hi" with a temporary reply queue and blocks for the listener's
        // answer.
        assertEquals("re: hi", text(new javax.jms.QueueRequestor(s, q).request(s.createTextMessage("hi"))));
    }
}
