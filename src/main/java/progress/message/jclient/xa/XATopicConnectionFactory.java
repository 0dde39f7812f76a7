package progress.message.jclient.xa;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.TopicConnectionFactory;

/**
 * <code>XATopicConnectionFactory</code> is an XA type of
 * <code>TopicConnectionFactory</code>. It is used to create
 * <code>XATopicConnection</code> objects and their underlying
 * <code>TopicConnection</code> objects. Load-balancing must not be turned
 * on for XA clients.
 * <code>XATopicConnectionFactory</code> supports two groups of create
 * connection method: 
 * <ul>
 * <li><code>createTopicConnection()</code> and
 * <code>createTopicConnection(String, String)</code>
 * <li><code>createXATopicConnection()</code> and
 * <code>createXATopicConnection(String, String)</code>
 * </ul>
 * Only one <code>XATopicConnection</code> is kept per user. The
 * <i>connection id</i> used at run-time by an
 * <code>XATopicConnection</code> is the configured connection id prefixed
 * with <code>XATC_</code>.
 * @see progress.message.jclient.TopicConnectionFactory
 */
public class XATopicConnectionFactory extends TopicConnectionFactory
  implements javax.jms.XATopicConnectionFactory
{
  /**
   * Fixed so serialized factories stay readable across builds of this class.
   */
  static final long serialVersionUID = 818760016250104417L;

  private static String defaultUser = "";
  private static String defaultPassword = "";

  // hashtable of XATopicConnection, mapped by user field.
  private transient Hashtable connectionsByUser = null;

  /**
   * Once set, createXATopicConnection returns the kept connection of a user that has one instead of
   * making a new one.
   */
  private transient boolean connectionCreated = false;

  private String user = null;
  private String password = null;

  /**
   * creates a XATopicConnectionFactory using a specified broker url and
   * default user name and password, which are empty string.
   * @param brokerURL the broker url used to create the JMS administed
   * object
   * @throws JMSException on internal error
   */
  public XATopicConnectionFactory(String brokerURL) throws JMSException
  {
    super(brokerURL, defaultUser, defaultPassword);
  }

  /**
   * creates an <code>XATopicConnectionFactory</code> using a broker url,
   * a connection id, an ESB product user name and a password for the user.
   * @param brokerURL for the broker url indicates the broker
   * @param connectId the connection id
   * @param user ESB products user name
   * @param password ESB products user password
   * @throws JMSException on internal error
   */
  public XATopicConnectionFactory(String brokerURL, String connectId,
    String user, String password) throws JMSException
  {
    super(brokerURL, connectId, user, password);
    this.user = user;
    this.password = password;
  }

  /**
   * creates an <code>XATopicConnectionFactory</code> from the attributes of
   * its JNDI reference.
   */
  public XATopicConnectionFactory(Hashtable h) throws JMSException
  {
    super(h);
    user = getDefaultUser();
    password = getDefaultPassword();
  }

  static Class xaFactoryClass;
  static Class objectFactoryClass;

  static Class loadClass(String className)
  {
    try {
      // A missing class is rethrown as NoClassDefFoundError, an Error, because getReference cannot
      // carry ClassNotFoundException.
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * creates a <code>TopicConnection</code> for the configured user, or the
   * default user when none is configured.
   * @return a <code>TopicConnection</code> obejct
   * @throws JMSException on internal error
   */
  public TopicConnection createTopicConnection() throws JMSException
  {    
    return createTopicConnection(
      (user == null) ? defaultUser : user,
      (password == null) ? defaultPassword : password);
  } 

  /**
   * Create an <code>TopicConnection</code> from a given user name and
   * password. It returns the underlying <code>TopicConnection</code> of the
   * <code>XATopicConnection</code> of the user, creating that
   * <code>XATopicConnection</code> if it does not exist yet.
   * Only one <code>XATopicConnection</code> may exist per user.
   *
   * @param user for connecting
   * @param password for connecting
   * @return a <code>TopicConnection</code> obejct
   * @throws JMSException on internal error
   */
  public TopicConnection createTopicConnection(String user, String password)
    throws JMSException
  {
    XATopicConnection connection;
    Vector connections = getConnections(user);

    // No kept connection yet means one is made now and registered for the user.
    if (connections == null || connections.size() == 0) {
      connection = (XATopicConnection) createXATopicConnection(user, password);
      connectionCreated = true;

    } else if (connections.size() == 1) {
      connection = (XATopicConnection) connections.firstElement();

    } else {
      // More than one kept connection for a user breaks the one-per-user rule and is refused.
      throw new JMSException("one XATopicConnection per user");
    }

    // Callers get the underlying broker connection, not the XA wrapper; it is created on first
    // use.
    return connection.getTopicConnection();
  }

  /**
   * creates a <code>XATopicConnection</code> for the configured user, or
   * the default user when none is configured.
   */
  public javax.jms.XATopicConnection createXATopicConnection() throws JMSException
  {
    return createXATopicConnection(
      (user == null) ? defaultUser : user,
      (password == null) ? defaultPassword : password);
  } 

  /**
   * creates a <code>XATopicConnection</code> for a user using the specified
   * user name and password.
   * @param user ESB user name
   * @param password ESB password
   */
  public javax.jms.XATopicConnection createXATopicConnection(String user, String password)
    throws JMSException
  {
    // if createTopicConnection has been called prior to this - then 
    // that  will have created the TopicConnection object for this user
    XATopicConnection connection;
    Vector connections = getConnections(user);
    if (connectionCreated && connections != null && connections.size() > 0) {
      // The connection already kept for this user is reused.
      connection = (XATopicConnection) connections.firstElement();

    } else {
      // do not load-balance 
      if (getLoadBalancing())
        throw new JMSException(
          "load-balancing should not be turned on for XA client.");

      connection = new XATopicConnection(getBrokerURL(), getConnectID(), user,
        password, this);
      // Keeping the connection lets createTopicConnection find it again for the same user.
      addConnection(user, connection);
    }
    return connection;
  }

  /**
   * Returns something to get the administed object from JNDI
   */
  public Reference getReference() throws NamingException
  {
    // The class names are loaded once and cached in static fields, so the reference names this XA
    // factory and the shared object factory.
    Reference reference = new Reference(
      (xaFactoryClass != null 
        ? xaFactoryClass
        : (xaFactoryClass = loadClass("progress.message.jclient.xa.XATopicConnectionFactory"))).getName(),
      (objectFactoryClass != null 
        ? objectFactoryClass
        : (objectFactoryClass = loadClass("progress.message.jclient.AdministeredObjectFactory"))).getName(),
      null);
    addReferences(reference);
    return reference;
  }

  /**
   * return the XATopicConnections for the given user name.
   * @param user the user name
   * @return the XATopicConnections for the given user name, return null
   * if no connection is kept
   */
  private Vector getConnections(String user)
  {
    if (connectionsByUser == null)
      return null;

    return (Vector) connectionsByUser.get(user);
  }

  /**
   * add the given connection object for the given user, unless it is
   * already kept for that user
   * @param user the user who created this connection
   * @param connection the connection which is one created to be added
   */
  private void addConnection(String user, XATopicConnection connection)
    throws JMSException
  {
    if (connectionsByUser == null)
      connectionsByUser = new Hashtable();

    synchronized (connectionsByUser) {
      
      Vector vector;
      
      // A user's existing Vector is reused so connections already kept are not dropped.
      if (connectionsByUser.containsKey(user))
        vector = (Vector) connectionsByUser.get(user);
      else
        vector = new Vector();

      if (vector.contains(connection) != true)
        vector.addElement(connection);

      connectionsByUser.put(user, vector);
    }
  }

  /*
   * creates a TopicConnection for the given user name.
   * @param user the user name
   * @param password user's password
   * @return TopicConnection
   * @throws JMSException on internal error
   */
  TopicConnection createUnderlyingTopicConnection(String user, String password)
    throws JMSException
  {
    // Goes to the superclass directly; calling this class's createTopicConnection would come back
    // through the XA wrapper.
    return super.createTopicConnection(user, password);    
  }

  /**
   * package private method passed on to the connection objects; removes
   * the given connection of the given user
   * @param user the user who created the connection
   * @param connection the connection which is to be removed
   */
  void removeConnection(String user, XATopicConnection connection)
    throws JMSException
  {
    if (connectionsByUser == null)
      return;

    synchronized (connectionsByUser) {

      if (connectionsByUser.containsKey(user)) {
	Vector vector = (Vector) connectionsByUser.get(user);
	// A key mapped to no Vector is dropped outright.
	if (vector == null) {
	  connectionsByUser.remove(user);
	  return;
	}
      
	vector.removeElement(connection);
	// A user with no connections left is removed, so the next createTopicConnection makes a fresh
	// one.
	if (vector.size() == 0)
	  connectionsByUser.remove(user);
      }
    }
  }

  public javax.jms.XAConnection createXAConnection() throws JMSException
  {
    return createXATopicConnection();
  }

  public javax.jms.XAConnection createXAConnection(String username, String password) throws JMSException
  {
    return createXATopicConnection(username, password);
  }
}
