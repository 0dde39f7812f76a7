/*
 * Exercises publish and subscribe end to end against a broker started for each test. The broker is
 * given a user table, and con, a connection with no client ID, is shared and closed in tearDown.
 * The tests cover selectors, headers, every body type, messages of another provider, durable
 * subscriptions, noLocal, encrypted subjects, request and reply, and loss of the connection. One
 * test routes traffic through a relay that records the raw bytes, so it can check what travels in
 * plain text.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import broker.Broker;

/**
 * JMS publish/subscribe through the broker stand-in on loopback.
 */
public class PubSubTest
{
    private Broker broker;
    private javax.jms.TopicConnection con;

    /**
     * Logs in as the user setUp registers. A client ID is set only when given, and it is set
     * before the connection is used.
     */
    private javax.jms.TopicConnection connect(String clientId) throws Exception
    {
        javax.jms.TopicConnection c = new TopicConnectionFactory("tcp://localhost:" + broker.getPort(), "alice", "pw")
            .createTopicConnection();
        if (clientId != null)
            c.setClientID(clientId);
        return c;
    }

    @Before
    public void setUp() throws Exception
    {
        // The broker accepts only the logins in this table.
        HashMap users = new HashMap();
        users.put("alice", "pw");
        broker = new Broker(0, users);
        broker.start();
        con = connect(null);
    }

    @After
    public void tearDown() throws Exception
    {
        con.close();
        broker.shutdown();
    }

    @Test(timeout = 30000)
    public void selectedTextMessageReachesListenerAndReceiver() throws Exception
    {
        javax.jms.TopicSession s = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = s.createTopic("news.sport");
        final BlockingQueue<javax.jms.Message> got = new LinkedBlockingQueue<javax.jms.Message>();
        // The listener subscriber takes only red messages with a score above 2. With noLocal false
        // it also gets messages this connection publishes.
        s.createSubscriber(t, "score > 2 AND team = 'red'", false).setMessageListener(got::add);
        javax.jms.TopicSession s2 = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // The synchronous receiver has its own session, apart from the one whose consumer has a
        // listener, and it uses the weaker selector.
        javax.jms.TopicSubscriber sync = s2.createSubscriber(t, "team = 'red'", false);
        con.start();
        javax.jms.TopicPublisher p = s.createPublisher(t);
        javax.jms.TextMessage low = s.createTextMessage("1:0");
        low.setIntProperty("score", 1);
        low.setStringProperty("team", "red");
        // Score 1 passes "team = 'red'" but not "score > 2", so only the synchronous receiver gets
        // it.
        p.publish(low);
        javax.jms.TextMessage m = s.createTextMessage("3:1");
        m.setIntProperty("score", 3);
        m.setStringProperty("team", "red");
        m.setJMSCorrelationID("c-1");
        // Non-persistent, priority 7, and a time to live of 0, which means it never expires.
        p.publish(m, javax.jms.DeliveryMode.NON_PERSISTENT, 7, 0);

        javax.jms.TextMessage r = (javax.jms.TextMessage) got.poll(5, TimeUnit.SECONDS);
        assertEquals("3:1", r.getText());
        assertEquals(3, r.getIntProperty("score"));
        assertEquals("red", r.getStringProperty("team"));
        assertEquals("c-1", r.getJMSCorrelationID());
        assertEquals(7, r.getJMSPriority());
        assertEquals(javax.jms.DeliveryMode.NON_PERSISTENT, r.getJMSDeliveryMode());
        assertEquals("news.sport", ((javax.jms.Topic) r.getJMSDestination()).getTopicName());
        // publish sets the message ID on the sent message, and the received copy must carry the
        // same ID.
        assertEquals(m.getJMSMessageID(), r.getJMSMessageID());
        assertNotNull(r.getJMSMessageID());
        // The listener got "3:1" first, and nothing else arrives after it, so the low message was
        // filtered out.
        assertNull("the selector let score 1 through", got.poll(500, TimeUnit.MILLISECONDS));
        try
        {
            r.setStringProperty("x", "y");
            fail("properties of a received message are read-only");
        }
        catch (javax.jms.MessageNotWriteableException e)
        {
        }
        // The synchronous receiver gets both messages in the order they were published, and then
        // has nothing left.
        assertEquals("1:0", ((javax.jms.TextMessage) sync.receive(5000)).getText());
        assertEquals("3:1", ((javax.jms.TextMessage) sync.receive(5000)).getText());
        assertNull(sync.receiveNoWait());
    }

    @Test(timeout = 30000)
    public void xmlDocumentSurvivesTheTripAndBadTextIsRefused() throws Exception
    {
        javax.jms.TopicSession s = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = s.createTopic("xml");
        javax.jms.TopicSubscriber sub = s.createSubscriber(t);
        con.start();
        javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps the prefixed attribute n:x bound to its URI, so isEqualNode
        // can compare it.
        f.setNamespaceAware(true);
        org.w3c.dom.Document d = f.newDocumentBuilder().parse(
            new org.xml.sax.InputSource(new java.io.StringReader("<order id='7' n:x='1' xmlns:n='urn:n'>pen &amp; ink</order>")));
        XMLMessage m = new XMLMessage();
        m.setDocument(d);
        s.createPublisher(t).publish(m);
        // isEqualNode compares names, attributes, namespaces and the text, with the escaped
        // ampersand already decoded.
        assertTrue(((XMLMessage) sub.receive(5000)).getDocument().isEqualNode(d));
        m = new XMLMessage();
        // setText accepts any text; the XML is only parsed when getDocument is called.
        m.setText("<order><item></order>");
        try
        {
            m.getDocument();
            fail("malformed XML parsed");
        }
        catch (javax.jms.JMSException x)
        {
            // The exception text must equal the client library's resource string for that key.
            assertEquals(progress.message.client.prAccessor.getString("XMLMESSAGE_002"), x.getMessage());
        }
    }

    /** a message of another provider: a proxy of the JMS interfaces, received (read-only) from it */
    private static javax.jms.Message foreign(final javax.jms.Message m) throws Exception
    {
        // Bytes and stream bodies are reset into read mode, so whoever copies them reads from the
        // start.
        if (m instanceof javax.jms.BytesMessage)
            ((javax.jms.BytesMessage) m).reset();
        if (m instanceof javax.jms.StreamMessage)
            ((javax.jms.StreamMessage) m).reset();
        // The proxy implements every interface of the message's class, so it passes the JMS
        // instanceof checks for its body type but is not one of this provider's classes. That
        // forces publish to copy it.
        return (javax.jms.Message) java.lang.reflect.Proxy.newProxyInstance(PubSubTest.class.getClassLoader(),
            m.getClass().getInterfaces(), (proxy, method, args) -> {
                try
                {
                    return method.invoke(m, args);
                }
                catch (java.lang.reflect.InvocationTargetException e)
                {
                    // Unwrapping the cause lets callers see the JMSException the real message
                    // threw, not a reflection wrapper.
                    throw e.getCause();
                }
            });
    }

    @Test(timeout = 30000)
    public void everyBodyTypeSurvivesTheTrip() throws Exception
    {
        bodiesSurviveTheTrip(false);
    }

    @Test(timeout = 30000)
    public void foreignMessagesAreCopiedWithBodyHeadersAndProperties() throws Exception
    {
        bodiesSurviveTheTrip(true);
    }

    /**
     * Publishes five messages, one of each body type, in a fixed order, and checks each received
     * copy in that same order. With foreign true the messages are sent as proxies, so the provider
     * has to copy the body, headers and properties itself.
     */
    private void bodiesSurviveTheTrip(boolean foreign) throws Exception
    {
        javax.jms.TopicSession s = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = s.createTopic("bodies");
        javax.jms.TopicSubscriber sub = s.createSubscriber(t);
        con.start();
        javax.jms.TopicPublisher p = s.createPublisher(t);
        javax.jms.BytesMessage b = s.createBytesMessage();
        b.writeInt(42);
        b.writeUTF("bytes");
        javax.jms.MapMessage mm = s.createMapMessage();
        mm.setDouble("d", 2.5);
        mm.setString("s", "map");
        javax.jms.StreamMessage sm = s.createStreamMessage();
        sm.writeLong(7L);
        sm.writeString("stream");
        // A length of 0 writes an empty byte array field, so readBytes below returns 0 for it.
        sm.writeBytes(new byte[] {1, 2}, 0, 0);
        javax.jms.TextMessage tm = s.createTextMessage("text");
        tm.setJMSCorrelationID("c-9");
        tm.setJMSType("note");
        tm.setJMSReplyTo(t);
        tm.setLongProperty("size", 3L);
        for (javax.jms.Message m : new javax.jms.Message[] {b, mm, sm, s.createObjectMessage(new java.util.Date(1234L)), tm})
            p.publish(foreign ? foreign(m) : m);

        javax.jms.BytesMessage rb = (javax.jms.BytesMessage) sub.receive(5000);
        assertEquals(42, rb.readInt());
        assertEquals("bytes", rb.readUTF());
        javax.jms.MapMessage rm = (javax.jms.MapMessage) sub.receive(5000);
        assertEquals(2.5, rm.getDouble("d"), 0);
        assertEquals("map", rm.getString("s"));
        javax.jms.StreamMessage rs = (javax.jms.StreamMessage) sub.receive(5000);
        assertEquals(7L, rs.readLong());
        assertEquals("stream", rs.readString());
        assertEquals(0, rs.readBytes(new byte[2]));
        try
        {
            // Every field has been read, so one more read must raise MessageEOFException.
            rs.readBoolean();
            fail("read past the end");
        }
        catch (javax.jms.MessageEOFException e)
        {
        }
        assertEquals(new java.util.Date(1234L), ((javax.jms.ObjectMessage) sub.receive(5000)).getObject());
        javax.jms.TextMessage rt = (javax.jms.TextMessage) sub.receive(5000);
        assertEquals("text", rt.getText());
        assertEquals("c-9", rt.getJMSCorrelationID());
        assertEquals("note", rt.getJMSType());
        // The reply-to destination must come back as a topic with the same name.
        assertEquals("bodies", ((javax.jms.Topic) rt.getJMSReplyTo()).getTopicName());
        assertEquals(3L, rt.getLongProperty("size"));
    }

    @Test(timeout = 30000)
    public void durableSubscriberGetsWhatWasPublishedWhileClosedUntilUnsubscribed() throws Exception
    {
        javax.jms.TopicConnection dc = connect("client1");
        javax.jms.TopicSession ds = dc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = ds.createTopic("orders");
        dc.start();
        // Opening and closing the durable subscriber registers subscription "sub" for client1, so
        // later messages are kept while nobody is listening.
        ds.createDurableSubscriber(t, "sub").close();

        javax.jms.TopicSession s = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.TopicPublisher p = s.createPublisher(t);
        // Published on another connection while the subscription has no open subscriber.
        p.publish(s.createTextMessage("while closed"));

        javax.jms.TopicSubscriber d = ds.createDurableSubscriber(t, "sub");
        assertEquals("while closed", ((javax.jms.TextMessage) d.receive(5000)).getText());
        d.close();
        // unsubscribe deletes the subscription. The next message is published while none exists,
        // so after resubscribing only "after resubscribe" arrives and nothing follows it.
        ds.unsubscribe("sub");
        p.publish(s.createTextMessage("after unsubscribe"));
        d = ds.createDurableSubscriber(t, "sub");
        p.publish(s.createTextMessage("after resubscribe"));
        assertEquals("after resubscribe", ((javax.jms.TextMessage) d.receive(5000)).getText());
        assertNull(d.receive(300));
        dc.close();
    }

    @Test(timeout = 30000)
    public void subscribersSharingASessionGetTheirSelectedMessagesUntilEachCloses() throws Exception
    {
        javax.jms.TopicSession s = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = s.createTopic("shared");
        javax.jms.TopicSubscriber[] subs = new javax.jms.TopicSubscriber[3];
        for (int i = 0; i < subs.length; i++)
            subs[i] = s.createSubscriber(t, "n >= " + i, false);
        con.start();
        javax.jms.TopicPublisher p = s.createPublisher(t);
        for (int n = 0; n < subs.length; n++)
        {
            javax.jms.Message m = s.createMessage();
            m.setIntProperty("n", n);
            p.publish(m);
        }
        for (int i = 0; i < subs.length; i++)
        {
            for (int n = i; n < subs.length; n++)
                assertEquals(n, subs[i].receive(5000).getIntProperty("n"));
            assertNull(subs[i].receiveNoWait());
        }
        subs[0].close();
        // Closing an already closed subscriber must not fail.
        subs[0].close();
        subs[1].close();
        javax.jms.Message m = s.createMessage();
        m.setIntProperty("n", 2);
        p.publish(m);
        // Closing the other subscribers in the session does not stop delivery to the one still
        // open.
        assertEquals(2, subs[2].receive(5000).getIntProperty("n"));
    }

    @Test(timeout = 30000)
    public void subscribersOnTwoConnectionsGetTheirMessagesAndNoLocalSkipsItsOwn() throws Exception
    {
        javax.jms.TopicSession s = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = s.createTopic("chat");
        // sub has noLocal true, so it skips what its own connection publishes. all has noLocal
        // false and gets everything.
        javax.jms.TopicSubscriber sub = s.createSubscriber(t, null, true);
        javax.jms.TopicSubscriber all = s.createSubscriber(t, null, false);
        con.start();
        // Published through a different session of the same connection, which still counts as
        // local for noLocal.
        con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createPublisher(t).publish(s.createTextMessage("own"));
        javax.jms.TopicConnection other = connect(null);
        javax.jms.TopicSession os = other.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.TopicSubscriber there = os.createSubscriber(t);
        other.start();
        os.createPublisher(t).publish(os.createTextMessage("other"));
        // sub sees only the other connection's message.
        assertEquals("other", ((javax.jms.TextMessage) sub.receive(5000)).getText());
        assertNull(sub.receive(300));
        assertEquals("own", ((javax.jms.TextMessage) all.receive(5000)).getText());
        assertEquals("other", ((javax.jms.TextMessage) all.receive(5000)).getText());
        // there was created after "own" was published, so its first message is "other".
        assertEquals("other", ((javax.jms.TextMessage) there.receive(5000)).getText());
        other.close();
    }

    /** copies what comes from one socket to the other, and into wire, on a thread of its own */
    private static void pump(final Socket from, final Socket to, final ByteArrayOutputStream wire)
    {
        // Runs one thread for each direction. transferTo copies until end of stream, then the
        // destination socket is closed so its peer also sees the end. An IOException just ends the
        // thread.
        new Thread(() -> {
            try
            {
                from.getInputStream().transferTo(new FilterOutputStream(to.getOutputStream())
                {
                    // Bulk writes are overridden so each chunk goes to wire and then to the
                    // destination in one call, instead of one byte at a time.
                    public void write(byte[] b, int off, int len) throws IOException
                    {
                        wire.write(b, off, len);
                        out.write(b, off, len);
                    }
                });
                to.close();
            }
            catch (IOException e)
            {
            }
        }).start();
    }

    /** a relay on loopback to the broker that keeps in wire what passes through it */
    private ServerSocket relay(final ByteArrayOutputStream wire) throws IOException
    {
        // Port 0 gives a free port, with a backlog of 50, on loopback only.
        final ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try
            {
                // Accepts until relay.close makes accept throw, which ends the loop.
                while (true)
                {
                    Socket c = relay.accept();
                    // Each client connection gets a broker connection of its own, with one pump
                    // per direction, and both directions add to the same wire.
                    Socket b = new Socket(InetAddress.getLoopbackAddress(), broker.getPort());
                    pump(c, b, wire);
                    pump(b, c, wire);
                }
            }
            catch (IOException e)
            {
            }
        }).start();
        return relay;
    }

    @Test(timeout = 30000)
    public void protectedSubjectTravelsEncryptedAndPlainSubjectAsText() throws Exception
    {
        // From here the assertions below require that text published on "secret" never shows in
        // the relayed bytes, while text on "plain" does.
        broker.protect("secret", 1);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        ServerSocket relay = relay(wire);
        // Both connections go through the relay, so all of their traffic is recorded in wire.
        TopicConnectionFactory f = new TopicConnectionFactory("tcp://localhost:" + relay.getLocalPort(), "alice", "pw");
        javax.jms.TopicConnection sc = f.createTopicConnection();
        javax.jms.TopicConnection pc = f.createTopicConnection();
        javax.jms.TopicSession s = sc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.TopicSubscriber secret = s.createSubscriber(s.createTopic("secret"));
        javax.jms.TopicSubscriber plain = s.createSubscriber(s.createTopic("plain"));
        sc.start();
        javax.jms.TopicSession ps = pc.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        ps.createPublisher(ps.createTopic("secret")).publish(ps.createTextMessage("for your eyes only"));
        ps.createPublisher(ps.createTopic("plain")).publish(ps.createTextMessage("for everyone"));
        assertEquals("for your eyes only", ((javax.jms.TextMessage) secret.receive(5000)).getText());
        assertEquals("for everyone", ((javax.jms.TextMessage) plain.receive(5000)).getText());
        // The connections and the relay are closed before the recorded bytes are searched.
        sc.close();
        pc.close();
        relay.close();
        // ISO-8859-1 maps each byte to exactly one char, so ASCII text can be searched for in raw
        // bytes whatever the other bytes are.
        assertFalse(wire.toString("ISO-8859-1").contains("for your eyes only"));
        assertTrue(wire.toString("ISO-8859-1").contains("for everyone"));
    }

    @Test(timeout = 30000)
    public void topicRequestorGetsTheReplySentToItsTemporaryTopic() throws Exception
    {
        final javax.jms.TopicSession rs = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        javax.jms.Topic t = rs.createTopic("ask");
        // A publisher with no destination, so each publish names its target, here the requester's
        // reply-to.
        final javax.jms.TopicPublisher back = rs.createPublisher(null);
        rs.createSubscriber(t).setMessageListener(m -> {
            try
            {
                // JMSReplyTo carries the requester's temporary topic.
                back.publish((javax.jms.Topic) m.getJMSReplyTo(), rs.createTextMessage("re: " + ((javax.jms.TextMessage) m).getText()));
            }
            catch (javax.jms.JMSException e)
            {
                // A listener cannot throw a checked exception, so it is wrapped.
                throw new RuntimeException(e);
            }
        });
        con.start();
        javax.jms.TopicSession s = con.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
        // TopicRequestor publishes with JMSReplyTo set to a temporary topic and blocks until one
        // reply comes. This relies on con having been started above.
        javax.jms.Message r = new javax.jms.TopicRequestor(s, t).request(s.createTextMessage("hi"));
        assertEquals("re: hi", ((javax.jms.TextMessage) r).getText());
    }

    @Test(timeout = 30000)
    public void exceptionListenerHearsOfTheBrokerDroppingTheConnection() throws Exception
    {
        final BlockingQueue<javax.jms.JMSException> heard = new LinkedBlockingQueue<javax.jms.JMSException>();
        // The listener is set before the broker drops the connection, so the failure is reported
        // to it.
        con.setExceptionListener(heard::add);
        con.start();
        broker.dropClients();
        // The reported exception must carry error code "-5".
        assertEquals("-5", heard.poll(5, TimeUnit.SECONDS).getErrorCode());
    }
}
