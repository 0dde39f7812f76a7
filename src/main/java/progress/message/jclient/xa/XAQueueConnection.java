/*
 * Provides an XA queue connection that keeps, next to its own base connection, a lazily built
 * plain queue connection obtained from its factory, and a vector of the XA queue sessions it
 * creates. createXAQueueSession builds and registers a session, and each session unregisters
 * itself when it closes. close shuts the base connection, then the plain one, then every
 * registered session, and finally asks the factory to drop this connection from its per-user
 * registry. Plain queue sessions are refused here; callers create an XA queue session instead.
 */
package progress.message.jclient.xa;

import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.QueueSession;

import progress.message.jclient.QueueConnection;

public class XAQueueConnection extends QueueConnection implements javax.jms.XAQueueConnection
{

  // constants -----------------------------------------------------
  private static final boolean xaEnabled = true;
  private static final int defaultAckMode = javax.jms.Session.AUTO_ACKNOWLEDGE;
  private static final String clientIdPrefix = "XAQC_";
                                        
  // member variables 
  private java.util.Vector sessions2 = null; 
  private QueueConnection queueConnection = null;
  private XAQueueConnectionFactory factory = null;
  private String connectId;
  private String userName;
  private String password;
  
  XAQueueConnection(String brokerNameUrl, String clientId, String username, String password, XAQueueConnectionFactory factory)
         throws JMSException
  { 
    // The broker sees the client id with the prefix, so "app1" becomes "XAQC_app1", while
    // connectId keeps "app1" for the plain connection built in getQueueConnection.
    super(brokerNameUrl, prefixClientId(clientId), username, password);
    connectId = clientId;
    userName = username;
    this.password = password;
    this.factory = factory;
  }
  
  public synchronized void close() throws JMSException 
  {
    super.close();
    closeQueueConnection();
    closeSessions();
    // Once removed from the factory's registry, a later createXAQueueConnection for this user
    // builds a new connection.
    factory.removeConnection(userName, this);        
  }

  private synchronized void closeQueueConnection() throws JMSException
  {
    if (queueConnection == null) return;
    queueConnection.close();
    queueConnection = null;
  }

  private void closeSessions() throws JMSException
  {
    if (sessions2 == null) return;
  
    synchronized (sessions2) 
    {
      // The loop walks a clone because each session's close calls unregisterSession, which removes
      // it from sessions2 while the loop is still running.
      for(Enumeration sessionEnum = ((java.util.Vector)sessions2.clone()).elements(); sessionEnum.hasMoreElements(); ) 
         ((XAQueueSession) sessionEnum.nextElement()).close();
    }
  }


  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
           throws JMSException
  { 
    throw new JMSException("can not return a created XAQueueSession as a QueueSession.");
  }

  public javax.jms.XAQueueSession createXAQueueSession() throws JMSException
  {
    // Every XA session is created transacted with AUTO_ACKNOWLEDGE.
    return (javax.jms.XAQueueSession)createXASession(xaEnabled, defaultAckMode);
  }

  private javax.jms.XAQueueSession createXASession(boolean transacted, int acknowledgeMode) 
            throws JMSException
  {
    XAQueueSession session  = new XAQueueSession(this, transacted, acknowledgeMode);
    registerSession(session);
    return (javax.jms.XAQueueSession)session;
  }
 
  private static String prefixClientId(String clientId)
  {
    return (clientId == null) ? null : (new StringBuffer(clientIdPrefix).append(clientId)).toString();
  }

  public javax.jms.QueueConnection getQueueConnection() throws JMSException
  {
    // The plain connection is rebuilt whenever it is absent, closing or closed.
    if ((queueConnection == null) || (queueConnection.isClosing()) || (queueConnection.isClosed()))
    {
      if (factory.getLoadBalancing())
        throw new JMSException("load-balancing should not be turned on for XA client.");

      // The factory's connect id is set to the unprefixed client id before the plain connection is
      // created.
      factory.setConnectID(this.connectId);
      queueConnection = (QueueConnection)factory.createBaseQueueConnection(this.userName,this.password);
    }

    return (javax.jms.QueueConnection)queueConnection;
  }

  private void registerSession(XAQueueSession session)
  {
    if (sessions2 == null)
      sessions2 = new java.util.Vector();

    synchronized (sessions2)
    {
      // The contains check keeps each session in the list at most once.
      if (!sessions2.contains(session))
        sessions2.addElement(session);
    }
  }

  void unregisterSession(XAQueueSession session)
  {
    if (sessions2 == null) return; 
    synchronized (sessions2) 
    {
      sessions2.removeElement(session);
    }
  }


  public javax.jms.XASession createXASession() throws JMSException
  {
    return createXAQueueSession();
  }
}
