package progress.message.jclient.xa;

import javax.jms.JMSException;

import progress.message.jclient.SessionCloseEvent;
import progress.message.jclient.TopicConnection;
import progress.message.jclient.TopicSession;

/**
 * <code>XATopicSession</code> object. 
 * @see XASession
 * @see progress.message.jclient.TopicSession
 */
public class XATopicSession extends XASession
  implements javax.jms.XATopicSession
{
  private XATopicConnection xaConnection = null;
  private TopicSession topicSession = null;
  private boolean transacted;
  private int acknowledgeMode;

  /**
   * creates a session of the given XA topic connection.
   */
  XATopicSession(XATopicConnection xaConnection, boolean transacted,
    int acknowledgeMode) throws JMSException
  {
    super(xaConnection, transacted, acknowledgeMode);
    this.xaConnection = xaConnection;
    this.transacted = transacted;
    this.acknowledgeMode = acknowledgeMode;
  }

  /**
   * Close the session.
   * @exception JMSException on internal error
   */
  public void close() throws JMSException 
  {
    // close session on this session object.
    super.close();

    // close the underlying topic session
    closeTopicSession();    

    // removes this session from the xaconnection's pool.
    xaConnection.removeSession(this);
  }

  /**
   * close and remove the underline topic session on this topic session.
   */
  private synchronized void closeTopicSession() throws JMSException
  {
    if (topicSession == null)
      return;

    // The handler is removed before close so closing does not fire onSessionClosed back into this
    // session.
    topicSession.removeEventHandler(this);
    topicSession.close();
    topicSession = null;    
  }

  /**
   * assign an underline tpoic session to this topic session by getting
   * and associating the underline topic session from the topic conenction
   * of the <code>XATopicConnection</code>.
   * @return TopicSession 
   * @throws JMSException on internal error
   */
  public javax.jms.TopicSession getTopicSession() throws JMSException
  {
    // when there is no xtopicsession avaiable or this xtopic session is
    // undergoing closing
    if (topicSession == null || topicSession.isClosing()) {
      // A closing underlying session is replaced, and the new one uses the current underlying
      // connection, which may itself be new.
      if (topicSession != null) topicSession.removeEventHandler(this);
      topicSession = new TopicSession((TopicConnection) 
	  xaConnection.getTopicConnection(), transacted, acknowledgeMode);
      // this session will be handling the event raised by the topic session
      topicSession.addEventHandler(this);
    }
    return topicSession;
  }

  /** 
   * handles session close event
   */  
  protected void onSessionClosed(SessionCloseEvent e)
  {
    // Clearing the reference makes the next getTopicSession build a fresh underlying session.
    topicSession = null;
  }

  public javax.jms.Session getSession() throws JMSException
  {
    return getTopicSession();
  }
}
