package progress.message.jclient.xa;

import java.util.Hashtable;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.naming.NamingException;
import javax.naming.Reference;

import progress.message.jclient.QueueConnectionFactory;

/**
 * A <CODE>XAQueueConnectionFactory</CODE> is used to create XA connections to the JMS provider.
 */
public class XAQueueConnectionFactory extends QueueConnectionFactory
                                      implements javax.jms.XAQueueConnectionFactory
{


  // member variables -------------------------------------------------------------------------------------------
  static final long serialVersion = 25895843573006828L;
  
  private static String defaultUserName = "";
  private static String defaultPassword = "";

  /**
   * Maps a user name to a Vector of XA connections; createQueueConnection allows at most one per
   * user. It is transient, so it is not serialized.
   */
  private transient Hashtable connectionsByUser = null;
  /**
   * Once set, createXAQueueConnection returns the registered connection instead of making a new
   * one. It is never reset by the code shown, even after removeConnection.
   */
  private transient boolean connectionCreated = false;
  private String    userName = null;
  private String    password = null;
  static Class factoryClass;
  static Class objectFactoryClass;




  // definitions -------------------------------------------------------------------------------------------------

  /**
   * @param brokerURL represents a broker address.
   * @exception JMSException generic
   */
  public XAQueueConnectionFactory(String brokerURL) throws JMSException
  {
    // pass on to base class
    super(brokerURL, defaultUserName, defaultPassword);
  }

  /**
   * @param brokerURLs represents a broker address.
   * @param connectID is a String ID for this connection factory's connections.
   * @param username is the broker login's username.
   * @param password is the broker login's password.
   * @exception JMSException generic
   */
  public XAQueueConnectionFactory(String brokerURLs, String connectID, String username, String password) throws JMSException
  {
    // pass on to base class
    super(brokerURLs, connectID, username, password);

    userName = username;
    this.password = password;
  }

  /**
   * @param env holds the attributes of the factory's JNDI reference.
   * @exception JMSException generic
   */
  public XAQueueConnectionFactory(Hashtable env) throws JMSException
  {
    super(env);
    userName = getDefaultUser();
    password = getDefaultPassword();
  }

  static Class loadClass(String className) {
          try {
              return Class.forName(className);
          }
          catch(ClassNotFoundException x) {
                  // Turns the checked lookup failure into an error, since the callers in
                  // getReference cannot throw it.
                  throw new NoClassDefFoundError(x.getMessage());
          }
  }

  /**
   * Hands back the backing base queue connection of the user's XA connection, not a new
   * independent connection.
   */
  public QueueConnection createQueueConnection() throws JMSException
  {
    return createQueueConnection(
      (userName == null ? defaultUserName : userName), (password == null ? defaultPassword : password));
  }

  public QueueConnection createQueueConnection(String username, String password) throws JMSException
  {
    Vector connections = getConnectionsFor(username);
    XAQueueConnection conn;

    // With no XA connection for this user one is created and registered; more than one is treated
    // as an error.
    if (connections == null || connections.size() == 0)
    {
      // create a new connection, register it and then return it
      conn  =  (XAQueueConnection)createXAQueueConnection(username, password);
      connectionCreated = true;
    }
    else if (connections.size() != 1)
    {
      throw new JMSException("one XAQueueConnection per user");
    }
    else
    {
      // return the existing connection
      conn =  (XAQueueConnection)connections.firstElement();
    }

    // proxy to the base class's connection
    return conn.getQueueConnection();
  }

  public javax.jms.XAQueueConnection createXAQueueConnection() throws JMSException
  {
    // proxy to the implementation
    return (javax.jms.XAQueueConnection)createXAQueueConnection(
      (userName == null ? defaultUserName : userName), (password == null ? defaultPassword : password));
  }

  public javax.jms.XAQueueConnection createXAQueueConnection(String username, String password)
         throws JMSException
  {
    XAQueueConnection con = null;

    // After the first creation, later calls reuse the registered connection for this user. A user
    // with no entry gets a new connection.
    Vector connections = (connectionCreated ? getConnectionsFor(username) : null);
    if (connections != null && connections.size() > 0)
    {
      con = ((XAQueueConnection)connections.firstElement());
    }
    else
    {
      // Load balancing is rejected here and again in XAQueueConnection.getQueueConnection, before
      // any broker connection is attempted.
      if (getLoadBalancing())
        throw new JMSException("load-balancing should not be turned on for XA client.");

      con = new XAQueueConnection(getBrokerURL(), getConnectID(), 
                                  username, password, this);
      
      addConnection(username, con);
    }

    return (javax.jms.XAQueueConnection)con;
  }

  /**
   * Creates a Reference object for JNDI storage of this instance.
   *
   * @return Referencing object for JNDI storage.
   * @throws NamingException Thrown to indicated naming exception.
   */
  public Reference getReference() throws NamingException
  {
    // Setup the object factory and factory address.
    final String className = ( factoryClass == null ? 
            factoryClass = loadClass("progress.message.jclient.xa.XAQueueConnectionFactory") : 
              factoryClass).getName(); 

    // Both class lookups are cached in static fields; a race only repeats the same lookup.
    final String factoryName = ( objectFactoryClass == null ?
            objectFactoryClass = loadClass("progress.message.jclient.AdministeredObjectFactory") : 
              objectFactoryClass).getName();

    // Create the referencing object.
    final Reference ref = new Reference(className, factoryName, null);

    // Add data members as address.
    addReferences(ref);

    return ref;
  } // end getReference

  private Vector getConnectionsFor(final String userName)
  {
    if (connectionsByUser == null)
    {
      return null;
    }
    else
    {
      return (Vector)connectionsByUser.get(userName);
    }
  }

  private void addConnection(String username, XAQueueConnection conn)
          throws JMSException
  {
    // lazy allocation of connection mappings variable
    if (connectionsByUser == null)
      connectionsByUser = new Hashtable();

    synchronized (connectionsByUser)
    {
      // Reuses the user's existing vector so more connections can be added, and ignores a
      // connection already present.
      Vector connections  = (connectionsByUser.containsKey(username) ?
        (Vector)connectionsByUser.get(username) : new Vector());

      if (!connections.contains(conn))
        connections.addElement(conn);

      connectionsByUser.put(username, connections);
    }

  }


  /**
   * Lets XAQueueConnection reach the superclass factory method, because createQueueConnection is
   * overridden here to return the XA connection's backing connection.
   */
  QueueConnection createBaseQueueConnection(String userName, String password)
          throws JMSException
  {
    return super.createQueueConnection(userName, password);
  }

  void removeConnection(String userName, XAQueueConnection connection)
                 throws JMSException
  {
    if (connectionsByUser == null)
      return; 
    synchronized (connectionsByUser)
    { 
      if (connectionsByUser.containsKey(userName))
      {
        Vector connections = (Vector)connectionsByUser.get(userName);
        // Hashtable cannot store null values, so this branch is defensive.
        if (connections == null) 
        {
          // no connection list for this user: just drop the entry
          connectionsByUser.remove(userName);
          return;
        }
      
        connections.removeElement(connection);
        // The user's entry is removed when the list becomes empty, so getConnectionsFor then
        // returns null again.
        if (connections.size() == 0)
          connectionsByUser.remove(userName);
      }
    }
  }



  public javax.jms.XAConnection createXAConnection() throws JMSException
  {
    return createXAQueueConnection();
  }

  public javax.jms.XAConnection createXAConnection(String username, String password) throws JMSException
  {
    return createXAQueueConnection(username, password);
  }
}
