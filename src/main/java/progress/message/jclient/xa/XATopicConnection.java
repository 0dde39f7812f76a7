package progress.message.jclient.xa;

import java.util.Enumeration;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.TopicSession;

import progress.message.jclient.TopicConnection;

/**
 * A <code>XATopicConnection</code> object. It mainly opperate as a
 * <code>TopicConnection</code> object, but it also can create
 * <code>XATopicSession</code> object. <code>XATopicConnection</code>
 * is used for distruted transaction. Client goup several operation into a
 * transaction. Transaction manager coordinate transactions to either commit
 * them or roll them back.
 * @see XASession
 * @see XATopicSession
 * @see javax.jms.XATopicConnection
 * @see TopicConnection
 */
public class XATopicConnection extends TopicConnection
  implements javax.jms.XATopicConnection
{
  // XA API paramters for constructing super connection
  private final static boolean transacted = true;
  private final static int acknowledgeMode = 1;
  private final static String idPrefix = "XATC_";

  // sessions created by this connection.
  private Vector sessions3 = null;
  // the actually rtc topic connection that connects to the broker.
  private TopicConnection topicConnection = null;

  // factory used to create the underline topic connection and manage the
  // topic connection.
  private XATopicConnectionFactory factory = null;

  private String connectId;
  private String user;
  private String password;

  /**
   * creates a topic connection object that access broker on a given URI and
   * associating with a given connectId, user name and password.
   * @param brokerURL the URI that access broker
   * @param connectId the server side connect id
   * @param user ESB user name
   * @param password ESB password
   * @param factory the XATopicConnectionFactory that creates this connection
   * object
   */
  XATopicConnection(String brokerURL, String connectId, String user,
    String password, XATopicConnectionFactory factory) throws JMSException
  {
    // The connect id passed up is prefixed with XATC_, so a connect id of "A" is sent as "XATC_A";
    // null stays null.
    super(brokerURL, prefixConnectId(connectId), user, password);

    // The unprefixed connect id is kept because getTopicConnection hands it to the factory, which
    // builds the underlying connection itself.
    this.connectId = connectId;
    this.user = user;
    this.password = password;

    this.factory = factory;
  }

  /* (non-Javadoc)
   * @see javax.jms.Connection#close()
   */
  public synchronized void close() throws JMSException 
  {
    // close session of this connection 
    super.close();

    // closed the underlying topic connection. 
    closeTopicConnection();

    // close sessions created by this from pool.
    closeSessions();

    // remove this connection from pool.
    factory.removeConnection(user, this);
  }

  /**
   * closes the underlying TopicConnection.
   */
  private synchronized void closeTopicConnection() throws JMSException
  {
    if (topicConnection == null)
      return;

    // Cleared only after close returns, so if close throws the same connection is still held and a
    // later close tries again.
    topicConnection.close();
    topicConnection = null;
  }

  /**
   * closes the sessions created from this topic connection.
   */
  private void closeSessions() throws JMSException
  {
    if (sessions3 == null)
      return;

    synchronized (sessions3) {
      // Each session close calls removeSession, which removes from this same Vector; iterating a
      // clone keeps the enumeration valid while the original shrinks.
      Enumeration e = ((Vector) sessions3.clone()).elements();
      while (e.hasMoreElements())
        ((XATopicSession) e.nextElement()).close();
    }
  }

  /**
   * never returns a <code>XATopicSession</code> object as a
   * <code>TopicSession</code>
   * @param transacted is ignored
   * @param acknowledgeMode is ignored
   * @throws JMSException always.
   */
  public TopicSession createTopicSession(boolean transacted,
    int acknowledgeMode) throws JMSException
  {
    // Sessions of this connection are only handed out as XATopicSession through
    // createXATopicSession, so the plain TopicSession route always fails.
    throw new JMSException(
      "can not return a created XATopicSession as a TopicSession.");
  }

  /* (non-Javadoc)
   * @see javax.jms.XATopicConnection#createXATopicSession()
   */
  public javax.jms.XATopicSession createXATopicSession() throws JMSException
  {
    // Always transacted with acknowledge mode 1; a transacted session ignores the acknowledge
    // mode.
    return newXATopicSession(this.transacted, this.acknowledgeMode);
  }

  /**
   * create a session object that is used to grouping messages into
   * atomic unit of work.
   * @param transacted indicates whether the session is transacted
   * @param acknowledgeMode indicates whether the consumer or the client will
   * acknowledge any messages it receives; this parameter will be ignored
   * if the session is transacted
   * @exception JMSException on internal error
   * @return an XASession object
   */
  private javax.jms.XATopicSession newXATopicSession(boolean transacted,
    int acknowledgeMode) throws JMSException
  {
    XATopicSession session = new XATopicSession(this, transacted,
      acknowledgeMode);
    addSession(session);
    return session;
  }

  /**
   * returns the given value with the <code>XATopicConnection</code>'s
   * prefix, or null if the value is null
   */
  private static String prefixConnectId(String connectId)
  {
    if (connectId == null)
      return null;
    return new StringBuffer(idPrefix).append(connectId).toString();
  }

  /**
   * returns the underlying topic connection, creating a new one from the
   * factory when there is none or it is closing or closed.
   * @return the underlying topic connection
   * @throws JMSException if load-balancing is turned on or on internal error
   */
  public javax.jms.TopicConnection getTopicConnection() throws JMSException
  {
    // when there is no underlying topic connection assigned, or the
    // underlying topic connection is undergoing closing, then assign
    // a new underline connection to this XATopicConnection.
    if (topicConnection == null || topicConnection.isClosing()
      || topicConnection.isClosed()) {

      // Checked each time a new underlying connection is made, since the factory setting can
      // change after this object was built.
      if (factory.getLoadBalancing())
        throw new JMSException(
          "load-balancing should not be turned on for XA client.");

      // sets the server side connect id prefix when create the underline
      // topic connection.
      factory.setConnectID(connectId);
      // A closing or closed connection is replaced rather than reused, so callers never get one
      // that is going away.
      topicConnection = (TopicConnection) factory
	.createUnderlyingTopicConnection(user, password);
    }

    return topicConnection;
  }

  /**
   * adds the given session to the sessions of this connection.
   * @param session the session which is to be added
   */
  private void addSession(XATopicSession session)
  {
    // The Vector is created lazily and outside the lock, so two first calls at once could each
    // create one.
    if (sessions3 == null) {
      sessions3 = new Vector();
    }

    synchronized (sessions3) {
      // A session already held is not added twice, so closeSessions closes it only once.
      if (sessions3.contains(session) != true) {
	sessions3.addElement(session);
      }
    }
  }

  /**
   * @param session the session which is to be removed<br>
   */
  void removeSession(XATopicSession session)
  {
    if (sessions3 == null)
      return;

    synchronized (sessions3) {
      // Called from XATopicSession.close; a connection with no sessions yet returns early.
      sessions3.removeElement(session);
    }
  }

  public javax.jms.XASession createXASession() throws JMSException
  {
    return createXATopicSession();
  }
}
