package progress.message.jclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;

/***
 * A <CODE>TopicConnectionFactory</CODE> is a
 * <CODE>javax.jms.TopicConnectionFactory</CODE> implementation. 
 * <P>Using its <CODE>TopicConnectionFactory</CODE> 
 * object, a JMS client can create a <CODE>TopicConnection</CODE> to a broker.
 * An administrator can tune the factory properties to
 * control client access to a potentially collaborative group
 * of brokers.
 */
public class TopicConnectionFactory implements javax.jms.TopicConnectionFactory, 
		Referenceable, Serializable {

    /**
     * This value must stay the same for serialized instances to remain readable. The stream layout
     * itself is controlled by writeObject and readObject.
     */
    static final long serialVersionUID = -2773995350633634265L;

	// constants
	public final static String TCP = "tcp";
	public final static String HTTP = "http";
	public final static String SSL = "ssl";
	public final static String SSL_IAIK = "ssl.iaik";

	// broker url
	private String brokerURL;
	
	// connect id
        private String connectID;

	// default user name and password
	private String defaultUserName;
	private String defaultPassword;

	private String brokerHostName;
	private String brokerProtocol;
	private int brokerPort;
	
	private String clientID;

	private Hashtable env;
	

	public TopicConnectionFactory (String brokerURL) throws JMSException {
		// With no user name or password given, both defaults become empty strings.
		this (brokerURL, null, "", "");
	}

	public TopicConnectionFactory (String brokerHostName, int brokerPort, 
                              String brokerProtocol,
							  String defaultUserName, 
							  String defaultPassword) throws JMSException 
	{
		this (brokerHostName, brokerPort, brokerProtocol, null,
			  defaultUserName, defaultPassword);
	}

	public TopicConnectionFactory (String brokerHostName, int brokerPort, 
                              String brokerProtocol,
							  String connectID, 
							  String defaultUserName, 
							  String defaultPassword) throws JMSException 
	{
		this.connectID = connectID;
		// brokerURL here is the field, which is still null at this point. It is replaced below by
		// the URL that BrokerName builds.
		this.brokerURL = brokerURL;
		// Null credentials become empty strings, because writeObject uses writeUTF, which cannot
		// write null.
		this.defaultUserName = (defaultUserName == null ? "" : defaultUserName);
		this.defaultPassword = (defaultPassword == null ? "" : defaultPassword);
		BrokerName brokerName = new BrokerName(brokerHostName, brokerPort,
											   brokerProtocol);
		this.brokerHostName = brokerName.getBrokerHostName();
		this.brokerPort = brokerName.getBrokerPort();
		this.brokerProtocol = brokerName.getBrokerProtocol();
		this.brokerURL = brokerName.getBrokerURL();
	}

	/**
	 * @param brokerURL a <code>String</code> containing socket
	 * name specifying broker
	 * @param connectID a <code>String</code> connect identifier
	 * @exception JMSException if JMS client fails to create
	 * <code>ConnectionFactory</code> due to some internal error
	 */
	public TopicConnectionFactory (String brokerURL, String connectID) 
 		 throws JMSException {
		this(brokerURL, connectID, "", "");
	}

	/**
	 * @param brokerURL a <code>String</code> containing socket
	 * name specifying broker
	 * @param defaultUserName a <code>String</code> default user name
	 * @param defaultPassword a <code>String</code> default password
	 * @exception JMSException if JMS client fails to create
	 * <code>ConnectionFactory</code> due to some internal error
	 */
	public TopicConnectionFactory (String brokerURL, 
		String defaultUserName, 
		String defaultPassword) throws JMSException {

		this(brokerURL, null, defaultUserName, defaultPassword);
	}
	
	/**
	 * @param brokerURL a <code>String</code> containing socket
	 * name specifying broker
	 * @param connectID a <code>String</code> connect identifier
	 * @param defaultUserName a <code>String</code> default user name
	 * @param defaultPassword a <code>String</code> default password
	 * @exception JMSException if JMS client fails to create
	 * <code>ConnectionFactory</code> due to some internal error
	 */
	public TopicConnectionFactory(String brokerURL, 
		String connectID,
		String defaultUserName, 
		String defaultPassword) throws JMSException {

		this.connectID = connectID;
		this.brokerURL = brokerURL;
		this.defaultUserName = (defaultUserName == null ? "" : defaultUserName);
		this.defaultPassword = (defaultPassword == null ? "" : defaultPassword);
		// Host, port and protocol are parsed out of the URL, so these fields always match
		// brokerURL.
		BrokerName brokerName = new BrokerName(brokerURL);
		this.brokerHostName = brokerName.getBrokerHostName();
		this.brokerPort = brokerName.getBrokerPort();
		this.brokerProtocol = brokerName.getBrokerProtocol();
	}

	public TopicConnectionFactory (Hashtable h) throws JMSException {
		// Keys that are missing from the table arrive as null. Null credentials become empty
		// strings, and a null connectID is kept as null.
		this((String) h.get("brokerURL"), (String) h.get("connectID"),
			 (String) h.get("defaultUserName"),
			 (String) h.get("defaultPassword"));
		String cid = (String) h.get("clientID");
		if (cid != null) {
			// setClientID checks the id and throws InvalidClientIDException if it contains '#',
			// '*', '$' or '.'.
			setClientID(cid);
		}
		// The same table becomes the connection environment, so later setters write into the
		// caller's Hashtable.
		env = h;
	}

    protected void addReferences(Reference r) {
        r.add(new StringRefAddr("brokerURL", brokerURL));
        if (connectID != null) {
            if (connectID.length() == 0) {
                // An empty id is stored as a pair of double-quote characters. A null id is not
                // added at all.
                r.add(new StringRefAddr("connectID", "\"\""));
            } else {
                r.add(new StringRefAddr("connectID", connectID));
            }
        }
        r.add(new StringRefAddr("defaultUserName", defaultUserName));
        r.add(new StringRefAddr("defaultPassword", defaultPassword));
        if (clientID != null) {
            if (clientID.length() == 0) {
                r.add(new StringRefAddr("clientID", "\"\""));
            } else {
                r.add(new StringRefAddr("clientID", clientID));
            }
        }
        // This version string marks the reference layout. It matches the one written by
        // writeObject.
        r.add(new StringRefAddr("versionID", "3.5"));
		if (env != null) {
			// add brokerList if it exists
			if (env.get("brokerList") != null) {
				// Casting to String throws ClassCastException if the caller placed a value of
				// another type in env.
				r.add(new StringRefAddr("brokerList", (String) env.get("brokerList")));
			}
			if (env.get("randomizeBrokers") != null) {
				r.add(new StringRefAddr("randomizeBrokers", (String) env.get("randomizeBrokers")));
			}
			if (env.get("loadBalancing") != null) {
				r.add(new StringRefAddr("loadBalancing", (String) env.get("loadBalancing")));
			}
		}
	
    }

    static Class loadClass(String clsName) {
        try {
            return Class.forName(clsName);
        } catch (ClassNotFoundException cnfe) {
            // A missing class is turned into an Error, because getReference only declares
            // NamingException.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

	/**
	 * Creates a topic connection with the default user identity.
	 * The connection is created in stopped mode. No messages
	 * will be delivered until the connection is started.
	 * @return a newly created <code>TopicConnection</code>
	 */
	public javax.jms.TopicConnection createTopicConnection()
		throws JMSException {
		return new TopicConnection(brokerURL, connectID, defaultUserName, 
			defaultPassword, null, clientID, env);
	}

	/**
	 * Creates a topic connection with the specified user identity.
	 * The connection is created in stopped mode. No messages
	 * will be delivered until the connection is started.
	 * @param userName -name of the user to be logged in
	 * @param password -user's password
	 * @return a newly created <code>TopicConnection</code>
	 */
	public javax.jms.TopicConnection createTopicConnection(
		String userName, String password) throws JMSException  
	{
		return new TopicConnection(this.brokerURL, this.connectID, userName, 
									password, null, this.clientID, env);
	}

	/**
	 * Returns the broker host name
	 */
	public String getBrokerHostName() {
		return brokerHostName;
	}

	/**
	 * Returns the broker port number
	 */
	public int getBrokerPort() {
		return brokerPort;
	}

	/**
	 * Returns the broker protocol
	 */
	public String getBrokerProtocol() {
		return brokerProtocol;
	}

	/**
	 * Returns the broker url
	 */
	public String getBrokerURL() {
		return brokerURL;
	}

	/**
	 * Returns the client identifier
	 */
	public String getClientID() {
		return clientID;
	}

	/**
	 * Returns the connect identifier
	 */
	public String getConnectID() {
		return connectID;
	}


	/**
	 * Returns a space-delimted list of URL's for the multiple-broker option.
	 */
        public String getConnectionURLs()
        {
		if(env == null) return null;
		return (String)env.get("brokerList");
	}

    /**
     * Get the default password of this <code>ConnectionFactory</code>.
     * This method is intended for use by JMS provider and is not
     * part of the JMS API.
     * 
     * @return default password of this <code>ConnectionFactory</code>
     */
	public String getDefaultPassword() {
		return defaultPassword;
	}

    /**
     * Get the default user name of this <code>ConnectionFactory</code>.
     * This method is intended for use by JMS provider and is not
     * part of the JMS API.
     * 
     * @return default user name of this <code>ConnectionFactory</code>
     */
	public String getDefaultUser() {
		return defaultUserName;
	}

	/**
	 * Returns load balancing state in effect for multiple-broker option.
	 */
        public boolean getLoadBalancing() {
		if(env == null) return false;
		String tmp = (String)env.get("loadBalancing");
		// A missing value or any text other than "true" (ignoring case) gives false.
		return ((tmp != null) ? Boolean.valueOf(tmp.trim()).booleanValue() : false);
	}

    /**
     * Returns a <code>Reference</code> object for this factory.
     *
     * @return a <code>Reference</code> object of the referenceable
     *         administered object
     * @exception NamingException on failure to construct a reference
     */
    public Reference getReference() throws NamingException
    {
	// Both class objects are loaded on first use and cached in static fields.
	Reference r =
	    new Reference(
		      (topicConnectionFactoryClass != null ? 
			       topicConnectionFactoryClass : (topicConnectionFactoryClass = loadClass("progress.message.jclient.TopicConnectionFactory"))).getName(),
		      (administeredObjectFactoryClass != null ? 
			       administeredObjectFactoryClass : (administeredObjectFactoryClass = loadClass("progress.message.jclient.AdministeredObjectFactory"))).getName(),
		      null);
	addReferences(r);
	return r;
    }

	/**
	 * Returns sequential state in effect for multiple-broker option.
	 */
        public boolean getSequential() {
		// randomizeBrokers stores the inverse of sequential, so an absent setting means sequential
		// is true.
		if(env == null) return true;
		String tmp = (String)env.get("randomizeBrokers");
		return !((tmp != null) ? Boolean.valueOf(tmp.trim()).booleanValue() : false);
	}

	/* Since we must support serialization across versions, the layout
	 * read depends on the version string written first.
	 */
	private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException 
	{
		String versionID = null;
	    try {
			// A version below "2000.5" is rejected. The check compares strings, so it is
			// lexicographic: "3.0" sorts below "2000.5" and would be rejected.
			versionID = in.readUTF();
			
			// use string comparison to give greater range
			if (versionID.compareTo("2000.5") < 0)
				throw new IOException();
				
			// use older method for cross-version compatibility
			if (versionID.equals("2000.5"))
				setBrokerURL(in.readUTF());
			else {
				// for 3.0 and later versions
				Object brokerURL = in.readObject();
				if(brokerURL != null)
					setBrokerURL((String)brokerURL);
			}
		
			// The order of these reads must match writeObject field for field.
			setBrokerHostName(in.readUTF());
			setBrokerProtocol(in.readUTF());
			setBrokerPort(in.readInt());
			defaultUserName = in.readUTF();
			defaultPassword = in.readUTF();
			if (versionID.equals("2000.5"))
				setConnectID(in.readUTF());
			else {
				Object connectID = in.readObject();
				if(connectID != null)
					setConnectID((String)connectID);
			}

			if (versionID.equals("2000.5"))
				clientID = in.readUTF();
			else {
				Object clientID = in.readObject();
				if(clientID != null)
					this.clientID = (String)clientID;
			}

			// for 3.0 and later versions
			if (versionID.compareTo("3.0") >= 0) {
				// This value is the sequential flag that writeObject wrote, not the
				// randomizeBrokers string.
				setSequential(in.readBoolean());
				setLoadBalancing(in.readBoolean());
				Object connectionURLs = in.readObject();
				if (connectionURLs != null) {
					setConnectionURLs((String)connectionURLs);
				}
			}
			
	    } catch (IOException e) {
		// If even the version string could not be read, "2000.1" is reported as the version in the
		// message.
		if (versionID == null) {
		    // assume that the version ID is out of the known range
		    versionID = "2000.1";
		}
		// Every IOException, including the one thrown on purpose for an old version, becomes an
		// incompatible-version error, and the original cause is lost.
		throw new IOException(
				progress.message.client.prAccessor
				.getString("INCOMPATIBLE_VERSION")
					+ versionID);
	    }
	}

	public void setBrokerHostName(String s) {
		this.brokerHostName = s;
	}

	public void setBrokerPort(int i) {
		this.brokerPort = i;
	}

	public void setBrokerProtocol(String s) {
		this.brokerProtocol = s;
	}

	public void setBrokerURL(String s) {
		this.brokerURL = s;
	}

    /**
     * Set the client identifier.
     * @param clientID
     * @throws JMSException
     */
	public void setClientID(String clientID) throws JMSException {
		// The id is searched for '#', '*', '$' and '.'; a null id throws NullPointerException
		// here.
		if (	(clientID.indexOf("#") == -1) 
			&&  (clientID.indexOf("*") == -1)
			&&  (clientID.indexOf("$") == -1)
			&&  (clientID.indexOf(".") == -1)) {
			this.clientID = clientID;
		} else {
			throw new InvalidClientIDException(
				progress.message.client.prAccessor.getString(
				"CONN_INVALID_CLIENT_ID") + clientID);
		}
	}

	/**
	 * Sets the connect ID
	 */
	public void setConnectID(String s) {
		this.connectID = s;
	}

	/**
	 * Configures multiple-broker option.
	 * @param addrs -space-delimited list of URL's of brokers
	 */
        public void setConnectionURLs(String addrs)
        {
		if(env == null) env = new Hashtable();
		env.put("brokerList", addrs);	
	}

	/**
	 * For multiple-broker option, sets environment variables used in the 
	 * creation of the topic connection created from this factory.
	 * @param h - hashtable whose keys are:
	 * brokerList (String, multiple-broker only),
	 * randomizeBrokers (String, multiple-broker only),
	 * loadBalancing (String, multiple-broker only),
	 *
	 */
        protected void setEnv(Hashtable h)
        {
		env = h;
	}

	/**
	 * Configures multiple-broker option.
	 * @param flag - true indicates that clients should load-balance
	 * amongst brokers.
	 */
        public void setLoadBalancing(boolean flag)
        {
		if(env == null) env = new Hashtable();
		// The flag is stored as "true" or "false" so that getLoadBalancing and addReferences can
		// read it back.
		env.put("loadBalancing", (new Boolean(flag)).toString());	
	}

	/**
	 * Configures multiple-broker option.
	 * @param flag - true indicates that brokers are to be chosen
	 * in order; false, choose at random
	 */
        public void setSequential(boolean flag)
        {
		if(env == null) env = new Hashtable();
		// The flag is stored inverted, so true here becomes randomizeBrokers "false".
		env.put("randomizeBrokers", (new Boolean(!flag)).toString());	
	}

	private void writeObject(java.io.ObjectOutputStream out) throws IOException {
		// writeUTF throws on a null host name, protocol, user name or password, so these must be
		// set before serializing.
		out.writeUTF("3.5");
		out.writeObject(getBrokerURL()); 
		out.writeUTF(getBrokerHostName());
		out.writeUTF(getBrokerProtocol());
		out.writeInt(getBrokerPort());
		out.writeUTF(defaultUserName);
		out.writeUTF(defaultPassword);
		out.writeObject(getConnectID());
		out.writeObject(getClientID());
		out.writeBoolean(getSequential());		// randomizeBrokers
		out.writeBoolean(getLoadBalancing()); 	// loadBalancing
		out.writeObject(getConnectionURLs()); 	// brokerList
    }
    
    static Class topicConnectionFactoryClass;
    static Class administeredObjectFactoryClass;

	public javax.jms.Connection createConnection() throws JMSException {
		return createTopicConnection();
	}

	public javax.jms.Connection createConnection(String userName, String password) throws JMSException {
		return createTopicConnection(userName, password);
	}
}
