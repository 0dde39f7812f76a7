/*
 * Provides an XA queue session that lazily builds a plain QueueSession on its connection's plain
 * queue connection and returns it from getQueueSession and getSession. It registers itself as an
 * event handler on that inner session. A close event from the inner session clears the reference,
 * so the next call builds a fresh one. close shuts the XA session, then the inner session, then
 * unregisters from the connection.
 */
package progress.message.jclient.xa;

import javax.jms.JMSException;

import progress.message.jclient.QueueConnection;
import progress.message.jclient.QueueSession;
import progress.message.jclient.SessionCloseEvent;

public class XAQueueSession extends progress.message.jclient.xa.XASession
                            implements javax.jms.XAQueueSession
{

  private XAQueueConnection connection = null;
  private QueueSession queueSession = null;
  private boolean transacted;
  private int acknowledgeMode;


  XAQueueSession(XAQueueConnection connection, boolean transacted, int acknowledgeMode)
         throws JMSException
  {
    super(connection, transacted, acknowledgeMode);
    this.connection = connection;
    this.transacted = transacted;
    this.acknowledgeMode = acknowledgeMode;
  }

  public void close() throws JMSException
  {
    super.close();
    closeQueueSession();
    connection.unregisterSession(this);
  }

  private synchronized void closeQueueSession() throws JMSException
  {
    if (queueSession == null) return;
    queueSession.removeEventHandler(this);
    queueSession.close();
    queueSession = null;
  }

  public javax.jms.QueueSession getQueueSession() throws JMSException
  {
    if ((queueSession == null) || (queueSession.isClosing()))
    {
      // The stale session's handler is detached so a later close event from it cannot null out the
      // replacement built here.
      if (queueSession != null) queueSession.removeEventHandler(this);
      queueSession = new QueueSession(
              (QueueConnection)connection.getQueueConnection(), transacted, acknowledgeMode);

      queueSession.addEventHandler(this);
    }

    return (javax.jms.QueueSession)queueSession; 
  }

  /**
   * implement abstract method of parent
   */
  protected void onSessionClosed(SessionCloseEvent event)
  {
    queueSession = null;
  }



  public javax.jms.Session getSession() throws JMSException
  {
    return getQueueSession();
  }
}
