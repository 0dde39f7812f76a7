/*
 * Each test makes a Broker on a free loopback port, either through connect or directly, and drives
 * a zclient Connection against it. The tests cover login, ping, a child connection sharing its
 * parent's socket, a wrong password, a port with no listener, a broker list whose first entry
 * drops the connection, and a dropped socket. The broker field holds the most recently created
 * broker, which tearDown shuts down.
 */
package progress.message.zclient;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import broker.Broker;
import progress.message.client.Credentials;
import progress.message.client.EInauthenticClient;
import progress.message.client.ENetworkFailure;

/**
 * Connect, ping, child channel, disconnect and drop against the broker stand-in on loopback.
 */
public class ConnectionTest
{
    private Broker broker;

    /**
     * A null users map and a one-entry map are both used by the tests. Every call replaces the
     * broker field with a new started broker.
     */
    private Connection connect(java.util.Map users, String pw, MessageHandler h) throws Exception
    {
        broker = new Broker(0, users);
        broker.start();
        Connection c = new Connection("$CONNECTION$", new Credentials("alice", pw), h);
        c.connect("tcp://localhost:" + broker.getPort(), false);
        return c;
    }

    @After
    public void tearDown() throws Exception
    {
        broker.shutdown();
    }

    @Test(timeout = 10000)
    public void connectsPingsOpensChildAndDisconnects() throws Exception
    {
        Connection c = connect(null, "pw", new MessageHandler());
        assertTrue(c.isConnected());
        assertEquals("alice", c.getEffectiveUid());
        // The application id gets a temporary prefix, and the admin prefix is built from the user
        // id and that application id.
        assertTrue(c.getApplicationId().startsWith("$TMPAPPID$"));
        assertEquals("$ISYS.admin.alice." + c.getApplicationId(), c.getAdminPrefix());

        // the ping thread pings at once; without a reply within the second it closes the connection
        long t = c.nextTrackingNumber();
        c.setPingInterval(1);
        Thread.sleep(1500);
        // Each ping takes a tracking number, so a value more than one above t shows at least one
        // ping went out. isUnusable being false shows the replies came back in time.
        assertTrue(c.nextTrackingNumber() > t + 1);
        assertFalse(c.isUnusable());
        // Interval 0 stops pinging before the rest of the test runs.
        c.setPingInterval(0);

        Connection child = new Connection("$QB$", null, new MessageHandler());
        // The child opens a channel on the parent's socket: it gets channel 1 and the very same
        // socket object.
        child.connect(c);
        assertTrue(child.isConnected());
        assertEquals(1, child.getChannel());
        assertSame(c.getSocket(), child.getSocket());

        child.disconnect(true);
        assertTrue(child.isUnusable());
        c.getSocket().getOutputStream().write(new byte[0]); // still open for the parent
        // Disconnecting the parent closes the shared socket, so the write below must throw.
        c.disconnect(true);
        assertFalse(c.isConnected());
        try
        {
            c.getSocket().getOutputStream().write(1);
            fail("socket still open");
        }
        catch (java.io.IOException e)
        {
        }
    }

    @Test(timeout = 10000)
    public void userLookupRefusesWrongPasswordAndAcceptsRightOne() throws Exception
    {
        try
        {
            connect(Collections.singletonMap("alice", "secret"), "wrong", new MessageHandler());
            fail("connected with a wrong password");
        }
        catch (EInauthenticClient e)
        {
        }
        // The first broker is shut here because connect replaces the field and tearDown stops only
        // the last broker.
        broker.shutdown();
        Connection c = connect(Collections.singletonMap("alice", "secret"), "secret", new MessageHandler());
        assertTrue(c.isConnected());
        c.disconnect(true);
    }

    @Test(timeout = 10000)
    public void nothingListeningIsANetworkFailure() throws Exception
    {
        broker = new Broker(0, null);
        int port = broker.getPort();
        // The broker is never started and its port is released at once, so nothing listens there.
        broker.shutdown();
        Connection c = new Connection("app", new Credentials("alice", "pw"), new MessageHandler());
        try
        {
            c.connect("localhost:" + port, false);
            fail("connected to a closed port");
        }
        catch (ENetworkFailure e)
        {
            assertFalse(c.isConnected());
        }
    }

    @Test(timeout = 10000)
    public void brokerListGoesPastABrokerThatDropsTheHandshake() throws Exception
    {
        final java.net.ServerSocket dropper = new java.net.ServerSocket(0);
        // Accepts one connection and closes it straight away, so the handshake with the first
        // broker in the list fails.
        new Thread(() -> {
            try
            {
                dropper.accept().close();
            }
            catch (java.io.IOException e)
            {
            }
        }).start();
        broker = new Broker(0, null);
        broker.start();
        Connection c = new Connection("app", new Credentials("alice", "pw"), new MessageHandler());
        // The list is tried in order; the dropped first entry makes connect go on to the real
        // broker.
        c.connect(new String[] {"localhost:" + dropper.getLocalPort(), "localhost:" + broker.getPort()}, false,
            false, null, null);
        dropper.close();
        assertTrue(c.isConnected());
        assertFalse(c.isUnusable());
        c.disconnect(true);
    }

    @Test(timeout = 10000)
    public void droppedSocketReachesDefaultHandlerAndLeavesConnectionUnusable() throws Exception
    {
        final CountDownLatch dropped = new CountDownLatch(1);
        MessageHandler h = new MessageHandler()
        {
            public void handleMessage(Session s, Envelope e)
            {
                // Only the broker-connection-dropped subject counts; any other message is ignored.
                if (e.getMessage().getSubject().equals("$SYS.client.brokerConnectionDropped"))
                    dropped.countDown();
            }
        };
        Connection c = connect(null, "pw", h);
        // Delivery has to be started for the drop notice to reach the handler.
        c.startDelivery();
        // The broker closes its side of every client socket, which the client sees as a dropped
        // connection.
        broker.dropClients();
        assertTrue(dropped.await(5, TimeUnit.SECONDS));
        assertTrue(c.isUnusable());
        assertFalse(c.isConnected());
    }
}
