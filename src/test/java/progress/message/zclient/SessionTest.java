/*
 * Drives two client connections through a Broker started on a free port, with one fresh broker per
 * test that tearDown shuts down. The tests cover subscription and handler binding, sync and async
 * publish, request with reply, no subscriber or timeout, solicitation of several replies until
 * cancel, and guaranteed delivery that survives a reconnect. Queue records deliveries so that the
 * test thread can wait for each one in order.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import broker.Broker;
import progress.message.client.Credentials;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ETimeout;

/**
 * Publish/subscribe, request/reply, solicit and guaranteed delivery between two connections
 * through the broker stand-in on loopback.
 */
public class SessionTest
{
    private Broker broker;
    private Connection a, b;
    /**
     * Receives messages for subjects that a's session subscribed to but no handler is bound to.
     */
    private final Queue unbound = new Queue(); // a's default handler

    /** a handler that queues what it gets */
    static class Queue extends MessageHandler
    {
        /**
         * A blocking queue lets the test thread wait for envelopes added by handleMessage.
         */
        final BlockingQueue<Envelope> got = new LinkedBlockingQueue<Envelope>();

        public void handleMessage(Session s, Envelope e)
        {
            got.add(e);
        }

        Envelope next() throws InterruptedException
        {
            // Waits at most five seconds, and an empty result fails the test instead of blocking
            // it.
            Envelope e = got.poll(5, TimeUnit.SECONDS);
            assertNotNull("nothing arrived", e);
            return e;
        }
    }

    private Connection connect(String appId, MessageHandler dflt) throws Exception
    {
        Connection c = new Connection(appId, new Credentials("alice", "pw"), dflt);
        c.connect("tcp://localhost:" + broker.getPort(), false);
        return c;
    }

    private static Message message(String subject, String text) throws Exception
    {
        Message m = new Message(subject);
        m.writeUTF(text);
        return m;
    }

    private static String text(Envelope e) throws Exception
    {
        // Renders an envelope as subject:text, for example "misc:?".
        return e.getMessage().getSubject() + ":" + e.getMessage().readUTF();
    }

    @Before
    public void setUp() throws Exception
    {
        // Port 0 lets the broker pick a free port, which connect reads back through getPort.
        broker = new Broker(0, null);
        broker.start();
        a = connect("$CONNECTION$", unbound);
        b = connect("$CONNECTION$", new MessageHandler());
    }

    @After
    public void tearDown() throws Exception
    {
        broker.shutdown();
    }

    @Test(timeout = 20000)
    public void publishReachesMatchingSubscriberUntilUnsubscribed() throws Exception
    {
        Queue h = new Queue();
        a.addMessageHandler(h);
        h.bind("news.*");
        h.bind("mark");
        h.getSession().subscribe("news.*");
        h.getSession().subscribe("mark"); // requests are answered before delivery starts
        // "misc" is subscribed with no handler bound to it, so its message goes to unbound.
        h.getSession().subscribe("misc");
        a.startDelivery();
        Session sb = b.getDefaultSession();
        sb.publish(message("misc", "?"));
        assertEquals("misc:?", text(unbound.next())); // no handler bound: the default handler
        sb.publish(message("news.sport", "goal"), Session.ASYNC, false);
        // SYNC with join waits until this publish completes. The async "goal" published before it
        // must still arrive first.
        sb.publish(message("news.sport", "match"), Session.SYNC, true).join();
        assertEquals("news.sport:goal", text(h.next()));
        assertEquals("news.sport:match", text(h.next()));

        // "news.a.b" has two levels after "news", so it does not match "news.*". Receiving mark:1
        // next shows that it was never delivered.
        sb.publish(message("news.a.b", "deep"));
        sb.publish(message("mark", "1"));
        assertEquals("mark:1", text(h.next()));

        h.getSession().unsubscribe("news.*");
        // After unsubscribe, "late" must be dropped, which mark:2 arriving next confirms.
        sb.publish(message("news.sport", "late"));
        sb.publish(message("mark", "2"));
        assertEquals("mark:2", text(h.next()));
    }

    @Test(timeout = 20000)
    public void requestsGetRepliesOrFailAndSolicitationsCollectUntilCancelled() throws Exception
    {
        // A one-element array lets the anonymous handler keep the last envelope for the late reply
        // below.
        final Envelope[] last = new Envelope[1];
        MessageHandler replier = new MessageHandler()
        {
            public void handleMessage(Session s, Envelope e)
            {
                try
                {
                    last[0] = e;
                    // "svc.mute" is recorded but gets no reply, which the timeout cases rely on.
                    if (e.getMessage().getSubject().equals("svc.time"))
                        s.reply(message(null, "noon"), e);
                    else if (e.getMessage().getSubject().equals("svc.poll"))
                    {
                        s.reply(message(null, "one"), e);
                        s.reply(message(null, "two"), e);
                    }
                }
                catch (Exception x)
                {
                    throw new RuntimeException(x);
                }
            }
        };
        a.addMessageHandler(replier);
        replier.bind("svc.*");
        replier.getSession().subscribe("svc.*");
        a.startDelivery();
        b.startDelivery();
        Session sb = b.getDefaultSession();
        assertEquals("noon", sb.request(message("svc.time", "now?")).readUTF());
        try
        {
            // No subscription matches "nobody.here", so the request fails at once instead of
            // waiting.
            sb.request(message("nobody.here", "?"));
            fail("request without subscribers");
        }
        catch (ENoSubscribersFound e)
        {
        }
        try
        {
            // The subscriber exists but never replies, so the bounded request ends in ETimeout.
            sb.request(message("svc.mute", "?"), 1);
            fail("request without reply");
        }
        catch (ETimeout e)
        {
        }
        final Connection child = new Connection("$CONNECTION$", new Credentials("alice", "pw"), new MessageHandler());
        // The child is connected through b and closed from another thread after 500 ms, while b's
        // request is still waiting.
        child.connect(b);
        new Thread(() -> {
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
            }
            child.disconnect(true);
        }).start();
        try
        {
            sb.request(message("svc.mute", "?"), 2); // the child's close leaves b's request pending
            fail("request without reply");
        }
        catch (ETimeout e)
        {
        }

        Queue collector = new Queue();
        // Unlike request, a solicitation passes every reply to the collector until it is
        // cancelled; "svc.poll" yields two.
        Solicitation sol = sb.solicit(message("svc.poll", "all?"), collector);
        assertEquals("one", collector.next().getMessage().readUTF());
        assertEquals("two", collector.next().getMessage().readUTF());
        sol.cancel();
        // Replies again to the last envelope, the "svc.poll" solicitation, after it has been
        // cancelled.
        replier.getSession().reply(message(null, "late"), last[0]);
        sb.request(message("svc.time", "now?")); // comes back behind the late reply
        // The short poll confirms that the late reply never reached the collector.
        assertNull(collector.got.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 20000)
    public void acknowledgedGuaranteedMessageIsNotDeliveredAgain() throws Exception
    {
        // The app id "durable" is reused on reconnect, so both connections share the persistent
        // subscription.
        Connection d = connect("durable", new MessageHandler());
        Queue h = new Queue();
        h.setGuaranteed(true);
        d.addMessageHandler(h);
        h.bind("orders.#");
        Label l = new Label();
        l.setPersistent(true);
        h.getSession().submitSubscription("orders.#", l);
        d.startDelivery();
        Session sb = b.getDefaultSession();
        sb.publish(message("orders.1", "x"));
        sb.publish(message("orders.2", "y"));
        Envelope first = h.next();
        assertTrue(first.isGuaranteed());
        // Only the first message is acknowledged, and orders.2 is received but left
        // unacknowledged.
        h.getSession().acknowledge(first);
        assertEquals("orders.2:y", text(h.next()));
        d.disconnect(true);

        d = connect("durable", new MessageHandler());
        h = new Queue();
        d.addMessageHandler(h);
        h.bind("orders.#");
        h.getSession().submitSubscription("orders.#", l);
        d.startDelivery();
        // After reconnecting, only the unacknowledged orders.2 is delivered again; orders.1 does
        // not return.
        assertEquals("orders.2:y", text(h.next()));
    }
}
