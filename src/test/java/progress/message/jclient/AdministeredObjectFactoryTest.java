/*
 * Checks that administered objects survive a trip through their JNDI form. Each object is turned
 * into a Reference and rebuilt by AdministeredObjectFactory, and the copy is compared with the
 * original through named getters. A second test builds a Reference by hand and expects the
 * factory's client ID check to reach the caller.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import javax.jms.InvalidClientIDException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import org.junit.Test;

import progress.message.jclient.xa.XAQueueConnectionFactory;
import progress.message.jclient.xa.XATopicConnectionFactory;

/**
 * Administered objects turned into their JNDI references and back.
 */
public class AdministeredObjectFactoryTest
{
    /**
     * Getters compared for every connection factory kind, so each of these settings must be
     * written into the Reference and read back.
     */
    private static final String[] FACTORY = {"getBrokerURL", "getBrokerHostName", "getBrokerPort", "getBrokerProtocol",
        "getConnectID", "getClientID", "getDefaultUser", "getDefaultPassword", "getConnectionURLs", "getSequential",
        "getLoadBalancing"};

    private static void assertComesBack(Referenceable o, String... getters) throws Exception
    {
        // The name, context and environment arguments are all null, so the Reference alone must be
        // enough to rebuild the object.
        Object b = new AdministeredObjectFactory().getObjectInstance(o.getReference(), null, null, null);
        assertEquals(o.getClass(), b.getClass());
        // Each getter is called by reflection on both objects, and the getter's name is the
        // assertion message, so a failure says which property was lost.
        for (String g : getters)
            assertEquals(g, o.getClass().getMethod(g).invoke(o), b.getClass().getMethod(g).invoke(b));
    }

    @Test
    public void destinationsAndFactoriesComeBackFromTheirReferences() throws Exception
    {
        assertComesBack(new Topic("news.sport"), "getTopicName");
        assertComesBack(new Queue("orders"), "getQueueName");
        TopicConnectionFactory t = new TopicConnectionFactory("tcp://host1:2506", "conn1", "alice", "pw");
        t.setClientID("c1");
        t.setConnectionURLs("tcp://a:1,tcp://b:2");
        t.setSequential(false);
        t.setLoadBalancing(true);
        assertComesBack(t, FACTORY);
        // Empty connect ID and password must come back as they were.
        QueueConnectionFactory q = new QueueConnectionFactory("ssl://host2:2507", "", "bob", "");
        assertComesBack(q, FACTORY);
        assertComesBack(new XATopicConnectionFactory("tcp://host3:2506", "x", "carol", "pw"), FACTORY);
        assertComesBack(new XAQueueConnectionFactory("tcp://host4:2506"), FACTORY);
    }

    @Test(expected = InvalidClientIDException.class)
    public void aReferenceWithABadClientIdGivesTheFactorysRefusal() throws Exception
    {
        // A Reference built by hand skips the setter, so the client ID is first checked inside the
        // factory, whose InvalidClientIDException must pass out of getObjectInstance.
        Reference r = new Reference(TopicConnectionFactory.class.getName());
        r.add(new StringRefAddr("brokerURL", "tcp://host1:2506"));
        r.add(new StringRefAddr("clientID", "desk.7"));
        new AdministeredObjectFactory().getObjectInstance(r, null, null, null);
    }
}
