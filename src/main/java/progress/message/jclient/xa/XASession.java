package progress.message.jclient.xa;

import java.util.EventObject;

import javax.jms.JMSException;

import progress.message.jclient.Connection;
import progress.message.jclient.EventHandler;
import progress.message.jclient.SessionCloseEvent;

/**
 * Base for XA sessions. Local commit and rollback are refused, and every instance owns one
 * XAResource created with it.
 */
public abstract class XASession extends progress.message.jclient.Session 
                                                    implements javax.jms.XASession, EventHandler 
  
{
  private XAResource xaResource = null;
  
  // constructor ---------------------------------------------------------------------------------------------
  
  /**
   * @param pConn connection the session belongs to
   * @param pTxnFlag indicates whether the session is in transacted mode
   * @param pAck specifies the acknowledgement mode for the message(s) being received on the session
   * @throws JMSException if the XAResource cannot be created
   */
  protected XASession(Connection pConn, boolean pTxnFlag, int pAck) throws JMSException
  {
    // The trailing true is passed to the superclass constructor, which is not shown; its meaning
    // is not explained here.
    super(pConn, pTxnFlag, pAck, true);
    
    try
    {
      // A failed resource creation fails the constructor; the XAException is kept as the linked
      // exception.
      xaResource = new XAResource(this);
    }
    catch (javax.transaction.xa.XAException theXaExc)
    {
      JMSException theJmsException = new JMSException("Exception when create XAResource");
      theJmsException.setLinkedException(theXaExc);
      throw theJmsException;
    }
  }
  
  // XaSession API -------------------------------------------------------------------------------------------
  
  /**
   * Closes the session and then its XAResource.
   * 
   * @throws JMSException
   * @see javax.jms.Session#close()
   */
  public void close() throws JMSException
  {
    // The JMS session is closed before the resource, so branches are released only after the
    // session shuts down.
    super.close();
    xaResource.closeResource();
  }

  /**
   * Refuses commit for an XA session.
   * 
   * @throws JMSException always
   * @see javax.jms.Session#commit()
   */
  public void commit() throws JMSException
  {
    // Work on an XA session is finished through its XAResource and the transaction manager. A
    // local commit here is always refused.
    throw new javax.jms.TransactionInProgressException("should not be called for an XASession object");
  }

  /**
   * Creates a transacted z session on this session's connection.
   *    
   * @return the z session just obtained (non-null)
   * @throws JMSException
   */
  progress.message.zclient.Session createTransactedZSession() throws JMSException
  {
    try
    {
      // The true passed here makes the z session transacted; XAResource makes one such session per
      // new branch and one at construction.
      return new progress.message.zclient.Session(this.getConnection(), true);
    }
    catch (progress.message.client.EParameterIsNull theNulE )
    {
      JMSException theJmsException = new JMSException("XASession create z session");
      theJmsException.setLinkedException(theNulE);
      throw theJmsException;
    }
    catch (progress.message.client.EUnusableConnection theEUnusableConnection )
    {
      JMSException theJmsException = new JMSException("XASession create z session");
      theJmsException.setLinkedException(theEUnusableConnection);
      throw theJmsException;
    }
    catch (progress.message.client.EGeneralException theEGeneralException )
    {
      JMSException theJmsException = new JMSException("XASession create z session");
      theJmsException.setLinkedException(theEGeneralException);
      throw theJmsException;
    }
  }
  
  /**
   * Creates a z session on this session's connection for the given value.
   */
  progress.message.zclient.Session createZSession(final int pAck) throws JMSException
  {
    try
    {
      // Takes the transaction id from a recovered TxnInfo in place of an acknowledge mode, so the
      // session is bound to that prepared transaction.
      return new progress.message.zclient.Session(this.getConnection(), pAck);
    }
    catch (progress.message.client.EParameterIsNull theNulE )
    {
      JMSException theJmsException = new JMSException("XASession create z session");
      theJmsException.setLinkedException(theNulE);
      throw theJmsException;
    }
    catch (progress.message.client.EUnusableConnection theEUnusableConnection )
    {
      JMSException theJmsException = new JMSException("XASession create z session");
      theJmsException.setLinkedException(theEUnusableConnection);
      throw theJmsException;
    }
    catch (progress.message.client.EGeneralException theEGeneralException )
    {
      JMSException theJmsException = new JMSException("XASession create z session");
      theJmsException.setLinkedException(theEGeneralException);
      throw theJmsException;
    }
  }

  /**
   * Always returns true.
   * 
   * @throws JMSException
   * @see javax.jms.Session#getTransacted()
   */
  public boolean getTransacted() throws JMSException
  {
    // Always reports transacted, whatever flag the session was built with.
    return true;
  }

  /**
   * Gets the session's XA resource.
   * 
   * @return the XAResource associated with this Session
   * @see javax.jms.XASession#getXAResource()
   */  
  public javax.transaction.xa.XAResource getXAResource()
  {
    return (javax.transaction.xa.XAResource) xaResource;
  }

  // EventHandler API --------------------------------------------------------------------------------------------
  
  public void handleEvent(EventObject e) 
  {
    // Other event types are ignored.
    if (e instanceof SessionCloseEvent)
    {
      onSessionClosed((SessionCloseEvent)e);
    } 
  }
  
  protected abstract void onSessionClosed(SessionCloseEvent e);
  
  /**
   * Refuses rollback for an XA session.
   * 
   * @throws JMSException always
   * @see javax.jms.Session#rollback()
   */
  public void rollback() throws JMSException
  {
    // Same rule as commit: rollback goes through the XAResource only.
    throw new javax.jms.TransactionInProgressException("should not be called for an XASession object");
  }

}
