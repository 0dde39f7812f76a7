package progress.message.jclient;

import java.util.Hashtable;

import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;

/**
 * The QueueConnectionFactory implements javax.jms.QueueConnectionFactory. 
 * JMS clients use the QueueConnectionFactory to create connections to a 
 * queue specific JMS messaging service.
 */
public class QueueConnectionFactory implements javax.jms.QueueConnectionFactory, Referenceable, java.io.Serializable {

  // SerialId of this object
  static final long serialVersionUID = -6308106383889074651L;

    /** "tcp" Transport type*/
    public static final String TCP     = "tcp";
    /** "http" Transport type*/
    public static final String HTTP    = "http";
    /** "ssl" Transport type*/
    public static final String SSL     = "ssl";
    /** "ssl.iaik" Transport type*/
    public static final String SSL_IAIK= "ssl.iaik";
    private String  brokerURL;
    private String  connectID;
    private String  defaultUserName;
    private String  defaultPassword;
    /* "server" Transport type - host name */
    private String  brokerHostName = "localhost";
    /* "type" Transport type */
    private String  brokerProtocol = TCP;
    /* "port" Transport type */
    private int     brokerPort;

    private String  clientID;
    /** environment attribute list */
    private Hashtable env;
    
    static Class queueConnectionFactoryClass;
    static Class administeredObjectFactoryClass;

    /** creates a QueueConnectionFactory for the specific queue based JMS Messaging Service.
     * 
     * @param brokerName protocol{tcp, ssl, http, ssl.iaik} + serverhost + port of the queue based JMS messaging service.
     * @throws JMSException
     */
    /* Constructors */
    public QueueConnectionFactory(String brokerName) throws JMSException {

	// No connectID and empty default credentials.
	this(brokerName, null, "", "");
    }

    /** creates a QueueConnectionFactory for the specific queue based JMS Messaging Service.
     * 
     * @param brokerURL protocol{tcp, ssl, http, ssl.iaik} + serverhost + port of the queue based JMS messaging service.
     * @param defaultUserName default user name for connections by this instance of QueueConnectionFactory.
     * @param defaultPassword default password for connections by this instance of QueueConnectionFactory.
     * @throws JMSException
     */
    public QueueConnectionFactory(String brokerURL, String defaultUserName, String defaultPassword) throws JMSException {
	this(brokerURL, null, defaultUserName, defaultPassword);
    }

    /** creates a QueueConnectionFactory for the specific queue based JMS Messaging Service.
     * 
     * @param brokerHost serverhost of the messaging service
     * @param brokerPort port of the messaging service
     * @param brokerProtocol protocol{tcp, ssl, http, ssl.iaik} of the messaging service.
     * @param defaultUserName default user name for connections by this instance of QueueConnectionFactory.
     * @param defaultPassword default password for connections by this instance of QueueConnectionFactory.
     * @throws JMSException
     */
    public QueueConnectionFactory(String brokerHost, 
				  int brokerPort,
				  String brokerProtocol,
				  String defaultUserName, 
				  String defaultPassword) 
      throws JMSException {
	this(brokerHost,brokerPort,	brokerProtocol,null, defaultUserName,defaultPassword);	
    }

    /** creates a QueueConnectionFactory for the specific queue based JMS Messaging Service.
     * 
     * @param brokerHost serverhost of the messaging service
     * @param brokerPort port of the messaging service
     * @param brokerProtocol protocol{tcp, ssl, http, ssl.iaik} of the messaging service.
     * @param connectID connectID 
     * @param defaultUserName default user name for connections by this instance of QueueConnectionFactory.
     * @param defaultPassword default password for connections by this instance of QueueConnectionFactory.
     * @throws JMSException
     */
    public QueueConnectionFactory(String brokerHost, 
				  int brokerPort,
				  String brokerProtocol,
				  String connectID,
				  String defaultUserName, 
				  String defaultPassword) 
      throws JMSException {
	
	this.connectID = connectID;		// if empty, it is surrounded with ""
             				// when the reference is created
	this.defaultUserName = (defaultUserName==null)?"":defaultUserName;
	this.defaultPassword = (defaultPassword==null)?"":defaultPassword;

	// interpret the params and make the protocol, hostname, port, and url strings consistent.
	BrokerName bn = new BrokerName(brokerHost, brokerPort, brokerProtocol);
	this.brokerHostName = bn.getBrokerHostName();
	this.brokerPort = bn.getBrokerPort();
	this.brokerProtocol = bn.getBrokerProtocol();
	// Only this constructor derives the URL from host, port and protocol. The URL-based one keeps
	// the given URL and derives the other three from it.
	this.brokerURL = bn.getBrokerURL();

    }


    /** creates a QueueConnectionFactory for the specific queue based JMS Messaging Service.
     * 
     * @param brokerName protocol{tcp, ssl, http, ssl.iaik} + serverhost + port of the queue based JMS messaging service.
     * @param connectID ConnectID
     * @throws JMSException
     */
    public QueueConnectionFactory(String brokerName, String connectID) throws JMSException {

	// Empty default credentials keep writeObject from meeting a null.
	this(brokerName, connectID, "", "");
    }

    /** creates a QueueConnectionFactory for the specific queue based JMS Messaging Service.
     * 
     * @param brokerURL protocol{tcp, ssl, http, ssl.iaik} + serverhost + port of the queue based JMS messaging service.
     * @param connectID ConnectID
     * @param defaultUserName default user name for connections by this instance of QueueConnectionFactory.
     * @param defaultPassword default password for connections by this instance of QueueConnectionFactory.
     * @throws JMSException
     */
    public QueueConnectionFactory(String brokerURL, 
				  String connectID,
				  String defaultUserName, 
				  String defaultPassword) 
      throws JMSException {
	
	this.connectID = connectID;		// if empty, it is surrounded with ""
           				// when the reference is created
	this.brokerURL = brokerURL;
	this.defaultUserName = (defaultUserName==null)?"":defaultUserName;
	this.defaultPassword = (defaultPassword==null)?"":defaultPassword;

	// brokerURL is stored as given. Host, port and protocol are parsed from it, so all four stay
	// consistent.
	BrokerName bn = new BrokerName(brokerURL);
	this.brokerHostName = bn.getBrokerHostName();
	this.brokerPort = bn.getBrokerPort();
	this.brokerProtocol = bn.getBrokerProtocol();

  }

    /** creates a QueueConnectionFactory for the specific queue based JMS Messaging Service.
     * 
     * @param env used for the attribute value list
     * @throws JMSException
     */
    public QueueConnectionFactory(Hashtable env) throws JMSException {

      // set properties
      this((String) env.get("brokerURL"),
	   (String) env.get("connectID"),
	   (String) env.get("defaultUserName"),
	   (String) env.get("defaultPassword"));
      
      // set clientID if specified
      String clientIDValue = (String) env.get("clientID");
      // clientID is validated only after the other fields are set. An invalid one makes the whole
      // construction fail.
      if (clientIDValue != null) {
        setClientID(clientIDValue);
      }
      
      // The caller's table is kept, not copied. Later setters that write to env change it too.
      this.env = env;
    }

  /**
   * Add the references for the object. This is used when a reference
   * object is created for this factory.
   *
   * @param ref the Reference object to add entries to.
   */
  protected void addReferences(Reference ref) {
    
    ref.add(new StringRefAddr("brokerURL", brokerURL));

    // A null connectID adds no entry at all, while an empty one is encoded as two quote characters
    // so that it stays distinct from absent.
    if (connectID!= null) {

      if (connectID.length() == 0) {
	ref.add(new StringRefAddr("connectID", "\"\""));
      } else {
	ref.add(new StringRefAddr("connectID", connectID));
      }
    }

    ref.add(new StringRefAddr("defaultUserName", defaultUserName));
    ref.add(new StringRefAddr("defaultPassword", defaultPassword));

    // Same encoding as connectID: null is omitted and "" becomes two quote characters.
    if (clientID!= null) {

      if (clientID.length() == 0) {
	ref.add(new StringRefAddr("clientID", "\"\""));
      } else {
	ref.add(new StringRefAddr("clientID", clientID));
      }
    }

    // This matches the marker that writeObject puts on the stream.
    ref.add(new StringRefAddr("versionID", "3.5"));	

    // only add things if necessary
    if (env != null) {
      
      // add broker list
      if (env.get("brokerList") != null) {
	ref.add(new StringRefAddr("brokerList", (String) env.get("brokerList")));
      }
      // add randomizeBrokers property if set
      if (env.get("randomizeBrokers") != null) {
	ref.add(new StringRefAddr("randomizeBrokers", (String) env.get("randomizeBrokers")));
      }

      // add loadBalancing property if set
      if (env.get("loadBalancing") != null) {
	ref.add(new StringRefAddr("loadBalancing", (String) env.get("loadBalancing")));
      }     
    }

  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // Turning ClassNotFoundException into an Error keeps getReference limited to
      // NamingException.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }



    /** creates a QueueConnection for this instance of QueueConnectionFactory.
     * 
     * @throws JMSException
     */
    public javax.jms.QueueConnection createQueueConnection() throws JMSException {
	return new QueueConnection(brokerURL, connectID, defaultUserName, defaultPassword, null, clientID, env);
    }

    /** creates a QueueConnection for this instance of QueueConnectionFactory, with the specified user name and password.
     * 
     * @param userName name of the connecting user.
     * @param userPassword user's password.
     * @throws JMSException
     */
    public javax.jms.QueueConnection createQueueConnection(String userName, String userPassword) 
      throws JMSException {
	// The given credentials replace the defaults for this connection only. The factory's defaults
	// are left unchanged.
	return new QueueConnection(brokerURL, connectID, userName, userPassword, null, clientID, env);
    }

    /**
     * Get the broker host name.
     * @return the brokerHostName
     */
    public String getBrokerHostName() {
	return brokerHostName;
    }

    /**
     * Get the broker port.
     * @return the brokerPort
     */
    public int getBrokerPort() {
	return brokerPort;
    }
    
    /**
     * Get the broker protocol
     * @return the brokerProtocol
     */
    public String getBrokerProtocol() {
	return brokerProtocol;
    }

    /**
     * get the broker URL
     * @return the broker URL
     */
    public String getBrokerURL() {
	return brokerURL;
    }

    /**
     * Methods to read client ID from <code>QueueConnectionFactory</code>.
     * 
     * @return client ID.
     **/
    public  String getClientID(){
      return clientID;
    }

    /**
     * Methods to read connectID from <code>QueueConnectionFactory</code>.
     * 
     * @return connectID.
     **/
    public  String getConnectID(){
      return connectID;
    }

    /**
     * Methods to read brokerList from <code>QueueConnectionFactory</code>.
     * 
     * @return brokerList.
     **/
    public  String getConnectionURLs(){
      // The broker list exists only in env, so there is none until env is set or setConnectionURLs
      // is called.
      if(env==null)
        return null;
      else
        return (String)env.get("brokerList");
    }

    /**
     * Get default password.
     * 
     * @return defaultPassword.
     **/
    public  String getDefaultPassword(){
      return defaultPassword;
    }

    /**
     * Get default user name.
     * 
     * @return defaultUserName.
     **/
    public  String getDefaultUser(){
      return defaultUserName;
    }

    /**
     * Methods to read loadBalancing from <code>QueueConnectionFactory</code>.
     * 
     * @return loadBalancing.
     **/
    public  boolean getLoadBalancing(){
      String loadBalancing;

      if(env==null)
	return false;
      else
	loadBalancing = (String)env.get("loadBalancing");

      // false if not set
      return (loadBalancing!=null)?(Boolean.valueOf(loadBalancing.trim())).booleanValue():false;
    }

    /**
     * Retrieve the Reference of this object.
     * 
     * @return The non-null Reference of this object.
     * @exception NamingException  If a naming exception is encountered
     */
    public Reference getReference() throws NamingException  {

      // Both Class objects are looked up once and cached in the static fields. The Reference
      // records this class and AdministeredObjectFactory as its object factory.
      Reference ref = new Reference(((queueConnectionFactoryClass!=null)?queueConnectionFactoryClass:(queueConnectionFactoryClass = classForName("progress.message.jclient.QueueConnectionFactory"))).getName(), ((administeredObjectFactoryClass!=null)?administeredObjectFactoryClass:(administeredObjectFactoryClass = classForName("progress.message.jclient.AdministeredObjectFactory"))).getName(), null); 

      addReferences(ref);

      return ref;
    }		

    /**
     * Methods to read randomizeBrokers from <code>QueueConnectionFactory</code>.
     * 
     * @return randomizeBrokers.
     **/
    public  boolean getSequential(){
      String randomizeBrokers;

      if(this.env==null) {
	// With no environment at all, brokers are used in order.
	return true;
      }
      else {
	randomizeBrokers = (String)env.get("randomizeBrokers");
	// brokers are not randomized if not set
	return !((randomizeBrokers!=null)?(Boolean.valueOf(randomizeBrokers.trim())).booleanValue():false);
      }
    }	

    private void readObject(java.io.ObjectInputStream ois) throws java.io.IOException, java.lang.ClassNotFoundException {

	String version = null;

	try {
	  version = ois.readUTF();
	
	  // Versions are compared as strings, not numbers: "3.5".compareTo("2000.5") is positive
	  // because '3' sorts after '2', so current streams pass. Anything sorting below "2000.5" is
	  // refused.
	  if (version.compareTo("2000.5") < 0) {
	    throw new java.io.IOException();
	  } else if (version.equals("2000.5")) {

	    setBrokerURL(ois.readUTF());	
	  } else {

	    // After "2000.5" the URL, connectID and clientID are written with writeObject, so a null
	    // survives the round trip. The setter is skipped for null.
	    Object o = ois.readObject();

	    if(o != null)
	      setBrokerURL((String)o);
	  }

	  setBrokerHostName(ois.readUTF());
	  setBrokerProtocol(ois.readUTF());
	  setBrokerPort(ois.readInt());
	  this.defaultUserName = ois.readUTF();
	  this.defaultPassword = ois.readUTF();

	  if (version.equals("2000.5")) {

	    setConnectID(ois.readUTF());
	  } else {

	    Object o = ois.readObject();
	    
	    if(o != null)
	      setConnectID((String)o);
	  }

	  if (version.equals("2000.5")) {

	    this.clientID = ois.readUTF();
	  }
	  else {

	    Object o = ois.readObject();
	    
	    if(o != null)
	      this.clientID = (String)o;
	  }

	  // "2000.5" sorts below "3.0", so that format stops after clientID. Any format from "3.0" on
	  // carries two booleans and the broker list.
	  if (version.compareTo("3.0") >= 0) {
	    // fields written from version 3.0 on
	    setSequential(ois.readBoolean());
	    setLoadBalancing(ois.readBoolean());
	    Object o = ois.readObject();
	    if (o != null)
	      setConnectionURLs((String)o);
	  }
	  
	} catch (java.io.IOException ioe) {
	  // Any IOException, including running out of data, is reported as a version mismatch. If not
	  // even the marker could be read, the reported version is "2000.1".
	  if (version == null) { // this happens when no object read at all
	    version = "2000.1";
	  }
	  throw new java.io.IOException(prAccessor.getString("INCOMPATIBLE_VERSION")+version);
	}
    }


  public void setBrokerHostName(String brokerName) {
    this.brokerHostName = brokerName;
  }


  public void setBrokerPort(int brokerPort) {
    this.brokerPort = brokerPort;
  }


  public void setBrokerProtocol(String brokerProtocol) {
    this.brokerProtocol = brokerProtocol;
  }

  public void setBrokerURL(String brokerURL) {
    this.brokerURL = brokerURL;
  }

  /** 
  *  setup the clientID associated with this factory.
  *  @param clientID the ClientID used for this factory.
  *  @exception InvalidClientIDException  If the specified ClientID is invalid
  */
  public  void setClientID(String clientID) throws JMSException {

    // A client ID containing '#', '*', '$' or '.' is rejected, e.g. "app.1". A null ID throws
    // NullPointerException from indexOf.
    if((clientID.indexOf("#")==-1)&&
       (clientID.indexOf("*")==-1)&&
       (clientID.indexOf("$")==-1)&&
       (clientID.indexOf(".")==-1))
        this.clientID = clientID;
    else
      throw new InvalidClientIDException(prAccessor.getString("CONN_INVALID_CLIENT_ID")+clientID);

  }


  /**
  * Set the connection  ID.
  *
  * @param connectID the connect ID of this factory.
  */
  public void setConnectID(String connectID) {
    this.connectID = connectID;
  }

  /**
  *  setup the connection list for load balancing and clustering
  *  @param URLs  The connect string used to specify the list of connections
  */
  public void setConnectionURLs(String URLs) {

    if(this.env==null)
      env = new Hashtable();

    // Hashtable rejects null values, so URLs must be non-null. When env was handed to the
    // Hashtable constructor, this writes into the caller's own table.
    env.put("brokerList", URLs);
  }

  /**
   * set the environment
   */
  protected void setEnv(Hashtable  env) {
    this.env = env;
  }

  /**
   * Methods to set loadBalancing <code>QueueConnectionFactory</code>.
   * 
   * @param loadBalancing for load balancing.
   **/
  public  void setLoadBalancing(boolean loadBalancing){

    if(env==null)
      env = new Hashtable();

    env.put("loadBalancing",(new Boolean(loadBalancing)).toString());
  }


    /**
     * Methods to set sequential <code>QueueConnectionFactory</code>.
     * 
     * @param sequential for sequential access.
     **/
    public  void setSequential(boolean sequential){

      if(env==null)
        env = new Hashtable();

      // Values are stored as the strings "true"/"false" because addReferences and the getters cast
      // env entries to String.
      env.put("randomizeBrokers",(new Boolean(!sequential)).toString());
    }	

    private void writeObject(java.io.ObjectOutputStream oos) throws java.io.IOException {

      // The read order in readObject must match this write order exactly. The "3.5" marker must
      // also sort at or above "3.0" so the trailing fields are read back.
      oos.writeUTF("3.5");
      oos.writeObject(getBrokerURL());
      oos.writeUTF(getBrokerHostName());
      oos.writeUTF(getBrokerProtocol());
      oos.writeInt(getBrokerPort());
      // writeUTF cannot take null, which is why the constructors turn null user name and password
      // into "". Host name and protocol must also be non-null here.
      oos.writeUTF(this.defaultUserName);
      oos.writeUTF(this.defaultPassword);
      oos.writeObject(getConnectID());
      oos.writeObject(getClientID());
      // These are written even when env was null. After a round trip env always holds
      // randomizeBrokers and loadBalancing, so addReferences will then emit both.
      oos.writeBoolean(getSequential());
      oos.writeBoolean(getLoadBalancing());
      oos.writeObject(getConnectionURLs());
    }

    public javax.jms.Connection createConnection() throws JMSException {
	return createQueueConnection();
    }

    public javax.jms.Connection createConnection(String userName, String userPassword) throws JMSException {
	return createQueueConnection(userName, userPassword);
    }
}
