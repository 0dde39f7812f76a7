package progress.message.jclient;

import java.applet.Applet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;

/**
 * A <CODE>javax.jms.TopicConnection</CODE> is an active connection to from a
 * JMS client to a JMS provider.  A <CODE>TopicConnection</CODE> is used to
 * create sessions.
 */
public class TopicConnection extends Connection
	implements javax.jms.TopicConnection {

	/**
	 * Vector of sessions created on this connection.
	 */
	Vector sessions = new Vector();
	
	/***
	 * Hashtable of internal datastructures for each durable
	 * subscriber created on this connection.  Keys are durable
	 * subscription name strings.
	 */
	Hashtable durableSubscribers = new Hashtable();
	
	/***
	 * Vector of internal datastructures for each non-durable
	 * subscriber created on this connection.
	 */
	Vector topicSubscribers = new Vector();

	/**
	 * Creates a default <CODE>TopicConnection</CODE>.
	 * 
	 * @param brokerURL string identifying url of broker to connect to
	 * @param connectID connect identifier
	 * @param userName string containing username
	 * @param password string containing password
	 */
	public TopicConnection (String brokerURL, String connectID, String userName,
                                String password)
		throws JMSException {
		super (brokerURL, connectID, userName, password, null, null, null);
	}
	
	/**
	 * Create a <CODE>TopicConnection</CODE> with an associated applet
	 * 
	 * @param brokerURL string identifying url of broker to connect to
	 * @param connectID connect identifier
	 * @param userName string containing username
	 * @param password string containing password
	 * @param applet to associate this TopicConnection with
	 */
	public TopicConnection(String brokerURL, String connectID, 
						   String userName, String password, 
						   Applet applet)
		throws JMSException {
		super(brokerURL, connectID, userName, password, applet, null, null);
	}

	/***
	 * Creates a <CODE>TopicConnection</CODE> with an associated
	 * applet, and gives the connection a client identifier.
	 * The clientID must be unique among all other Connections
	 * connecting to the broker.
	 *
	 * @param brokerURL The socket name identifying which broker to connect to
	 * @param connectID The ConnectID identifying which broker group connect to
	 * @param userName An opaque string containing the user's name
	 * @param password An opaque string containing the user's password
	 * @param applet to associate this Connection with
	 * @param clientID A Unique client id associated with this
	 * Connection.
	 * @param env connection environment settings
	 */
	public TopicConnection(String brokerURL, String connectID,
						   String userName, String password,
						   Applet applet, String clientID,
                           Hashtable env)
		throws JMSException {
		super(brokerURL, connectID, userName, password, applet, clientID, env);
	}

        /***
         * Register this durable subscriber's data structure with the
         * connection.  Registry is a hashtable, so put() will
         * suffice to install this value. If a subscriber was
         * already installed under this name, call reactivateSubscriber
         * on the previous one.
         *
	 */
	synchronized void addDurableSubscriber (String name, DurableSubscriber ds) 
                throws JMSException
	{
            DurableSubscriber prev = null;

            // put() returns the subscriber that was already stored under the same name. The new
            // one takes its place before the old one is reactivated, so the registry never lacks
            // an entry for the name.
            prev = (DurableSubscriber) durableSubscribers.put(name, ds);
            // A failure from reactivateSubscriber reaches the caller, but the new subscriber stays
            // registered.
            if (prev != null)
                reactivateSubscriber(prev);
	}

	/***
         * Register this non-durable subscriber's data structures with
         * the connection.
         *
	 */
	synchronized void addTopicSubscriber (TopicSubscriber ts)
	{
            topicSubscribers.addElement(ts);
	}
	
	/**
	 * Inform the connection of a new session
	 */
	synchronized void addSession(TopicSession t) {
		sessions.addElement(t);
	}

        /**
         * Applies one command to every registered subscriber: 1 starts, 2 stops and 3 closes; any
         * other value does nothing. Non-durable subscribers are handled first, then durable ones.
         * The first exception thrown ends the whole pass, so later subscribers are left untouched.
         */
        private void applyToSubscribers(int cmd) throws JMSException {
            // 1 == start, 2 == stop, 3 == close

            // Apply cmd to non-durable subscribers
            Enumeration subscribers;
            TopicSubscriber ts;
            
            // Clone the Vector to minimize the chance of
            // contention for MT race condition
            subscribers = ((Vector)topicSubscribers.clone()).elements();
            while (subscribers.hasMoreElements()) {
                ts = (TopicSubscriber)subscribers.nextElement();
                switch( cmd ) {
                case 1: ts.startSubscription();break;
                case 2: ts.stopSubscription();break;
                case 3: ts.close();break;
                }
            }
		
            // Apply cmd to durable subscribers
            Enumeration dsubscribers;
            DurableSubscriber ds;
	    
            // Clone the Hashtable to minimize the chance of
            // contention for MT race condition
            dsubscribers =
                ((Hashtable)durableSubscribers.clone()).elements();
            while (dsubscribers.hasMoreElements()) {
                ds = (DurableSubscriber)dsubscribers.nextElement();
                switch( cmd ) {
                case 1: ds.startSubscription();break;
                case 2: ds.stopSubscription();break;
                case 3: ds.close();break;
                }
            }            
	}
	
	public synchronized void close() throws JMSException {
	    // A second close is a no-op only after a fully successful close, since closed is set at
	    // the very end.
	    if( closed ) return;
	    // closing is set before stop() so that the rest of the connection can tell that a shutdown
	    // is under way.
	    closing = true;
	    JMSException exc = null;
	    // Each step keeps going after a failure so that every resource still gets a close attempt.
	    // Only the first JMSException is kept and rethrown.
	    try { stop(); } catch( JMSException e ) { exc = e; }
	    
	    Enumeration t;
		
	    // Close all sessions
	    // Clone the Vector to minimize the chance of
	    // contention for MT race condition
	    t = ((Vector)sessions.clone()).elements();
	    while (t.hasMoreElements()) {
			try {
			    ((TopicSession)t.nextElement()).close();
			} catch( JMSException e ) {
			    if( exc == null ) exc = e;
			}
	    }

	    // Subscribers are closed after the sessions. Any that remain registered are still closed
	    // directly here.
	    if( hasSubscribers() )
		try { applyToSubscribers( 3 ); }
			catch( JMSException e )
		{ if( exc == null ) exc = e; }
	    
	    // The base connection is closed last, after sessions and subscribers have been shut down
	    // on top of it.
	    try{ super.close(); }catch(JMSException e){
		if(exc == null) exc = e; }
	    // If any step failed, closed stays false, so calling close() again will retry the whole
	    // sequence.
	    if( exc != null ) throw exc;
	    closed = true;
	}

	/**
	 * Tests whether the passed in session is contained in this connection
	 */
	public boolean contains(Session ts) {
		return sessions.contains(ts);
	}

	public ConnectionConsumer createConnectionConsumer(javax.jms.Topic topic, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
	    // verify that the connection is open
	    verifyOpen();

	    return new progress.message.jclient.aspi.ConnectionConsumer(this,
				topic, messageSelector, sessionPool, maxMessages);
	}

	public ConnectionConsumer createDurableConnectionConsumer(javax.jms.Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
	    // verify that the connection is open
	    verifyOpen();

	    return new progress.message.jclient.aspi.ConnectionConsumer(this, topic, subscriptionName, messageSelector, sessionPool, maxMessages);
	}


	/**
	 * Creates a <CODE>TopicSession</CODE>.
	 *
	 * @param transacted if true, session is transactional
	 * @param acknowledgeMode if transacted false, then 
	 * TopicSession.AUTO_ACKNOWLEDGE or TopicSession.CLIENT_ACKNOWLEDGE
	 * is automatically attempted
	 */
	public javax.jms.TopicSession createTopicSession(
		       boolean transacted, 
			   int acknowledgeMode)
		throws JMSException {
                // checkNotClosed is used here, while the consumer factories above use verifyOpen.
                checkNotClosed();
		// The new session is not added here; addSession is the place where sessions get
		// registered.
		return new TopicSession(this, transacted, acknowledgeMode);
	}
    
    // Returns true if this Connection has any subscribers.
    private boolean hasSubscribers() {
        // If both registries are empty, applyToSubscribers is skipped.
        if( topicSubscribers.isEmpty()
	    && durableSubscribers.isEmpty() )
	    return false;
        else return true;
    }

	/***
         * Remove this durable subscriber's data structure from the
         * connection's records.
         *
	 */
	synchronized void removeDurableSubscriber (String name) 
	{
            durableSubscribers.remove(name);
	}

	/***
         * Unregister this non-durable subscriber's data structures with
         * the connection.
         *
	 */
	synchronized void removeTopicSubscriber (TopicSubscriber ts)
	{
	    topicSubscribers.removeElement(ts);
	}
	
	/**
	 * Remove the indicated session from the vector of registered <CODE>TopicSession</CODE>s.
	 */
	synchronized void removeSession(TopicSession s) {
		sessions.removeElement(s);
	}

    /**
     * Set the client id for this <CODE>Connection</CODE>
     *
     * @param clientID the unique client indentifier
     *
     * @exception JMSException if JMS client fails to 
     * set client id due to some JMS client error    
     * @exception javax.jms.IllegalStateException if attempting
     * to set <CODE>Connection</CODE>'s client id at the 
     * wrong time
     */
	public void setClientID(String clientID) throws JMSException {
        // error out immediately if connection is closed
        checkNotClosed();
        // The client id can be set only while no session exists. Once a session is registered, the
        // call throws even if the id was never set.
        if (sessions.isEmpty()) {
            super.setClientID(clientID);
        } else {
            throw new javax.jms.IllegalStateException(prAccessor.getString("CLIENT_ID_ALREADY_SET"));
        }
    }
	
    public synchronized void start() throws JMSException {
	Enumeration t;
	    
	// error out if connection is closed
	checkNotClosed();
	// Calling start on a connection that is already started does nothing. started becomes true
	// only after the broker connection accepts startDelivery.
	if( started ) return;
	    
	JMSException exc = null;
    
    // notify all sessions of this connection that they can now deliver to
	// their respective MessageListeners if they are currently enabled
    // Clone the Vector to minimize the chance of
    // contention for MT race condition
    t = ((Vector)sessions.clone()).elements();
    // Sessions are enabled first, then subscribers are started, then the broker connection starts
    // delivering. A failure at any step does not stop the later steps.
    while (t.hasMoreElements()) {
		// tell session to notify future MessageConsumer channels
		// and associated MessageListener to start delivery
		try {
		    ((TopicSession)t.nextElement()).enableDelivery();
		} catch( JMSException e ) {
		    if( exc == null ) exc = e;
		}
    }
	    
	// Apply subscribers' start to broker
	if( hasSubscribers() )
	    try{ applyToSubscribers( 1 ); }
		catch( JMSException e )
		    { if( exc == null ) exc = e; }
	    
	// start the the client-to-broker connection
	try { 
	    // If this call fails, started stays false, so a later start() will repeat every step.
	    brokerConnection.startDelivery();
	    started = true; 
	} catch (EUnusableConnection uc) {
	    // Broker exceptions are wrapped only when no earlier error was recorded. The original
	    // exception is kept as the linked exception.
	    if( exc == null ) {
		exc = new JMSException(uc.getMessage());
		exc.setLinkedException(uc);
	    }
	} catch (ENetworkFailure nwf) {
	    if( exc == null ) {
		exc = new JMSException(nwf.getMessage());
		exc.setLinkedException(nwf);
	    }
	} catch (ESecurityPolicyViolation spv)  {
	    if( exc == null ) {
		exc = new JMSException(spv.getMessage());
		exc.setLinkedException(spv);
	    }
	} catch( EGeneralException e ) { 
	    if( exc == null ) {
		exc = new JMSException(e.getMessage());
		exc.setLinkedException(e);
	    }
	}
	// Only the first failure reaches the caller; any later ones are dropped.
	if( exc != null ) throw exc;
    }
	
    public synchronized void stop() throws JMSException {
		
	// error out if connection is closed
	checkNotClosed();

	// if already stopped, just return
	if( !started )
	    return;

	JMSException exc = null;
	    
	// notify all sessions of this connection that they should
	// stop delivery to MessageListeners 
        // Clone the Vector to minimize the chance of
        // contention for MT race condition
        Enumeration t = ((Vector)sessions.clone()).elements();
	    
        // The stop order matches start: sessions, then subscribers, then the broker connection.
        while (t.hasMoreElements()) {
	    try {
		((TopicSession)t.nextElement()).disableDelivery();
	    } catch( JMSException e ) {
		if( exc == null ) exc = e;
	    }
        }

	// Apply subscribers' stop to broker
	if( hasSubscribers() )
	    try{ applyToSubscribers( 2 ); }
			catch( JMSException e )
		    { if( exc == null ) exc = e; }

	try {
	    brokerConnection.stopDelivery();
	    // If stopDelivery fails, started stays true, so a retried stop() will not return early.
	    started = false; 
	} catch (EUnusableConnection uc) {
	    if( exc == null ) {
		exc = new JMSException(uc.getMessage());
		exc.setLinkedException(uc);
	    }
	} catch (ENetworkFailure nwf) {
	    if( exc == null ) {
		exc = new JMSException(nwf.getMessage());
		exc.setLinkedException(nwf);
	    }
	} catch (ESecurityPolicyViolation spv)  {
	    if( exc == null ) {
		exc = new JMSException(spv.getMessage());
		exc.setLinkedException(spv);
	    }
	} catch( EGeneralException e ) { 
	    if( exc == null ) {
		exc = new JMSException(e.getMessage());
		exc.setLinkedException(e);
	    }
	}

	if( exc != null ) throw exc;

    }

	/***
         * Reactivate the passed-in durable subscriber on this
         * connection.
         *
         * @param ds Subscriber to restart
	 */
	private void reactivateSubscriber(DurableSubscriber ds) 
                throws JMSException
	{
		try {
			// The subscription held by the replaced subscriber is cancelled. Each client-layer
			// exception is rethrown as a JMSException that carries the original as its linked
			// exception.
			ds.cancelSubscription();
		} catch (ENotConnected nc) {
			JMSException e = 
				new JMSException(nc.getMessage());
			e.setLinkedException(nc);
			throw e;
		} catch (ENetworkFailure nwf) {
			JMSException e = 
				new JMSException(nwf.getMessage());
			e.setLinkedException(nwf);
			throw e;
		} catch (ESecurityPolicyViolation spv) {
			JMSException e = 
				new JMSException(spv.getMessage());
			e.setLinkedException(spv);
			throw e;
		} catch (EGeneralException e) {
			JMSException exc = 
				new JMSException(e.getMessage());
			exc.setLinkedException(e);
			throw exc;
		}
    }

	public javax.jms.Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		return createTopicSession(transacted, acknowledgeMode);
	}

	public ConnectionConsumer createConnectionConsumer(javax.jms.Destination d, String selector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		return createConnectionConsumer((javax.jms.Topic) d, selector, sessionPool, maxMessages);
	}
}
