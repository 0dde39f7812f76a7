/*
 * Tracks one XA transaction branch through its states (CREATED, STARTED, ENDED, PREPARED,
 * COMMITED, ROLLBACKED), turning each state change into a call on the broker session and mapping
 * the broker's exceptions to XAException error codes. While a branch is started, the JMS client
 * session taken from the XAResource is tied to it, so its received messages go into the branch's
 * unacknowledged queue and its close event reaches this object. The flags saved by each operation
 * decide which later call may restart an ended branch: join follows end, and resume follows
 * suspend. Commit empties that queue, while rollback hands its messages back to the client
 * session.
 */
package progress.message.jclient.xa;

import java.util.EventObject;

import javax.jms.JMSException;
import javax.transaction.xa.XAException;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EGeneralException;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.jclient.EventHandler;
import progress.message.jclient.Message;
import progress.message.jclient.SessionCloseEvent;
import progress.message.jclient.UnacknowledgedMessagesQueue;
import progress.message.util.DebugState;
import progress.message.xa.XidImpl;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Session;

/**
 * <code>XATransactionBranch</code> is a object represents the state of a
 * transaction with a transaction manager
 */
class XATransactionBranch extends DebugObject implements EventHandler
{
  /**
   * Transitions: start moves CREATED to STARTED; end and suspend move STARTED to ENDED; join and
   * resume move ENDED to STARTED; prepare and markPrepared give PREPARED; commit gives COMMITED;
   * rollback gives ROLLBACKED.
   */
  public final static int CREATED   = 0;
  public final static int STARTED   = 1;
  public final static int ENDED     = 2;
  public final static int PREPARED  = 3;
  public final static int COMMITED  = 4;
  public final static int ROLLBACKED= 5;

  private XidImpl xid;
  private int state;
  /**
   * Set by start (TMNOFLAGS), end (TMSUCCESS), suspend (TMSUSPEND), join (TMJOIN), resume
   * (TMRESUME) and endFailed (TMFAIL); join needs TMSUCCESS and resume needs TMSUSPEND.
   */
  private int flags; // the flags that were passed with last operation

  /**
   * Broker-side session that carries every begin, end, prepare, commit and rollback; set to null
   * by release, after which those operations fail with XAER_RMERR once their state checks pass.
   */
  private Session session = null;
  /**
   * Fetched lazily on the first association and kept after dissociation, so a later join or resume
   * reuses the same client session.
   */
  private progress.message.jclient.Session clientSession = null;
  /**
   * Created per branch; filled through the client session while associated, emptied on commit, and
   * on rollback handed back to the client session.
   */
  private UnacknowledgedMessagesQueue unacknowledgedMessages = null;

  private XAResource xaResource = null;
  /**
   * Set only by endFailed, and only after its rollback succeeds.
   */
  private boolean failed = false;

  XATransactionBranch(XidImpl xid, int flags, Session session, 
    XAResource xaResource) 
  {
    // The debug name is passed only when global debugging is on.
    super(DebugState.GLOBAL_DEBUG_ON ? "TxnBranch" : null);
    this.xid = xid;
    this.flags = flags;
    this.session = session;
    this.xaResource = xaResource;
    unacknowledgedMessages = new UnacknowledgedMessagesQueue();
    state = CREATED;
  }

  /**
   * assoicate the given underlying session to the given UnacknowledgedMessage
   * queue.
   */
  private void associateSession() throws XAException
  {
    if (clientSession == null)
      clientSession = xaResource.getJmsSession();

    // Hands the client session the broker session and this branch's queue, then registers this
    // object so a close of the client session reaches handleSessionClose.
    clientSession.associateToXAtxn(getSession(),
      getUnacknowledgedMessages());
    clientSession.addEventHandler(this);
  }

  /**
   * Only a STARTED branch needs dissociating; the other cases fall through and do nothing before
   * the references are dropped.
   */
  void release () 
  {
    switch (state) {
    case XATransactionBranch.STARTED:
      dissociateSession();
    case XATransactionBranch.CREATED:
    case XATransactionBranch.PREPARED:
    }
    session = null;
    xaResource = null;
  }

  /**
   * One-phase commit is accepted only from ENDED and two-phase only from PREPARED; e.g.
   * commit(false) on an ENDED branch throws XAER_PROTO. A COMMITED branch returns without calling
   * the broker, so a repeated commit does nothing.
   */
  void commit (boolean isOnePhase) 
    throws XAException, EXAThereIsNoXidException
  {
    if (xid == null) 
      throw new XAException(XAException.XAER_NOTA);

    switch (state) {
    case XATransactionBranch.CREATED:
      throw new XAException(XAException.XA_RDONLY);

    case XATransactionBranch.STARTED:
      throw new XAException(XAException.XAER_PROTO);

    case XATransactionBranch.ENDED:
      if (!isOnePhase)
	throw new XAException(XAException.XAER_PROTO);
      break;

    case XATransactionBranch.PREPARED:
      if (isOnePhase)
	throw new XAException(XAException.XAER_PROTO);
      break;

    case XATransactionBranch.COMMITED:
      return; // break out and return

    case XATransactionBranch.ROLLBACKED:
      throw new XAException(XAException.XA_RBROLLBACK);
    }

    // Checked after the state switch, so a released COMMITED branch still returns quietly.
    if (session == null) 
      throw new XAException(XAException.XAER_RMERR);

    // The messages received in this branch are consumed by the commit, so they are dropped rather
    // than recovered.
    this.unacknowledgedMessages.removeAllMessages();

    // ask the broker to finish commiting this branch.
    try {
      session.commitWork(false, this.xid); 

      // the transaction is unexists on broker side
    } catch (EXAThereIsNoXidException e) {
      // Rethrown unchanged so the caller can tell an xid unknown to the broker from other
      // failures.
      throw e;

    } catch (ENotInTransaction e) {
      throw new XAException(XAException.XAER_PROTO);

    } catch (EUnusableConnection e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (EUnknownTransaction e) {
      throw new XAException(XAException.XAER_PROTO);

    } catch (ETransactionRollbackByBroker e) {
      throw new XAException(XAException.XA_RBROLLBACK);

    } catch (ETransactionFailure e) {
      throw new XAException(XAException.XAER_RMERR);

    } catch (ENetworkFailure e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (ESecurityPolicyViolation e) {
      throw new XAException(XAException.XAER_PROTO);

    } catch (EGeneralException e) {
      throw new XAException(XAException.XAER_RMERR);
    }

    // The state changes only after the broker accepts the commit; any mapped exception leaves it
    // as it was.
    this.state = COMMITED;
  }

  /**
   * Keeps the clientSession reference so a later association can reuse it.
   */
  private void dissociateSession() 
  {
    if (clientSession == null)
      return;

    clientSession.dissociateToXAtxn();
    clientSession.removeEventHandler(this);
  }

  /**
   * Ending an already ENDED branch returns at once; otherwise the branch must be STARTED and have
   * a session and an xid, checked in that order.
   */
  void end () 
    throws XAException, EXAThereIsNoXidException 
  {
    if (this.state == ENDED)
      return; 

    if (this.state != STARTED)
      throw new XAException(XAException.XAER_PROTO);
    if (session == null) 
      throw new XAException(XAException.XAER_RMERR);
    if (this.xid == null)
      throw new XAException(XAException.XAER_NOTA);

    try {
      if (clientSession == null)
        throw new XAException("Session not exist");

      // make sure that all previous messages are acknowledged to broker.
      clientSession.acknowledgeLastAsyncMsg();

      // Earlier asynchronously received messages are acknowledged first, so those acknowledgements
      // belong to the transaction being ended.
      session.endGlobalTransaction (this.xid);
    } catch (EParameterIsNull e) {
      throw new XAException(XAException.XAER_NOTA);

    } catch (EUnusableConnection e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (ENetworkFailure e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (EXAThereIsNoXidException e) {
      throw e;

    } catch (ETransactionFailure e) {
      throw new XAException(XAException.XAER_RMERR);

    } catch (javax.jms.JMSException e) {
      throw new XAException("error when acknowledge last asyncronus received message.");
    }

    //release associated events and resources
    dissociateSession();
    // TMSUCCESS marks the branch as one that join may restart.
    setFlags(XAResource.TMSUCCESS);
    this.state = ENDED;
  }

  /**
   * From STARTED, rollback's state switch matches no case, so it goes on to roll back on the
   * broker and sets ROLLBACKED; if it throws, failed stays false.
   */
  void endFailed () 
    throws XAException, EXAThereIsNoXidException 
  {
    if (this.state != STARTED)
      throw new XAException(XAException.XAER_PROTO);

    //release associated events and resources
    dissociateSession();
    setFlags(XAResource.TMFAIL);

    // rollback all the operation on the server on this session
    rollback();

    failed = true;
  }

  int getFlags () 
  {
    return this.flags;
  }

  int getState()
  {
    return this.state;
  }

  /**
   * get the unacknowledged messages from the client session.
   */
  UnacknowledgedMessagesQueue getUnacknowledgedMessages()
  {
    return unacknowledgedMessages;
  }

  Session getSession()
  {
    return session;
  }

  /** 
   * acts as a generic event handler for session close event
   */
  public void handleEvent(EventObject event) 
  {
    // Events other than a session close are ignored.
    if (event instanceof SessionCloseEvent)
      handleSessionClose((SessionCloseEvent)event);
  }

  /** 
   * handles session close event
   */  
  private void handleSessionClose(SessionCloseEvent e)
  {
    // A close of the client session in mid-transaction ends the branch through the resource with
    // TMSUCCESS; the exception is printed, because handleEvent cannot throw it.
    if (this.state == STARTED) {
      try {
	xaResource.end(this.xid, XAResource.TMSUCCESS);
      } catch (XAException ex) {
	ex.printStackTrace();
      }
    } else {
      System.out.println("TxnBranch.handleSessionCloseEvent() should not be called at this status. status=" + this.state);
    }
  }

  boolean isFailed ()
  {
    return failed;
  }

  /**
   * Only a branch ended with TMSUCCESS may be joined; a suspended branch carries TMSUSPEND and is
   * rejected with XAER_PROTO.
   */
  void join () 
    throws XAException, EXAThereIsNoXidException 
  {
    if (this.state != ENDED || 
	getFlags() != XAResource.TMSUCCESS)
      throw new XAException(XAException.XAER_PROTO);
    
    try {
      session.joinGlobalTransaction(this.xid);
    } catch (EUnusableConnection e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (EXAThereIsNoXidException e) {
      throw e;

    } catch (ETransactionFailure e) {
      throw new XAException(XAException.XAER_RMERR);

    } catch (EGeneralException e) {
      throw new XAException(XAException.XAER_RMERR);
    }

    // The session is re-associated only after the broker accepts the join, so a failed join leaves
    // the branch ENDED and unassociated.
    associateSession();
    setFlags(XAResource.TMJOIN);
    this.state = STARTED;
  }

  /**
   * A CREATED branch has no work, so it reports XA_RDONLY; an already rolled-back one reports
   * XA_RBROLLBACK; any other state but ENDED is a protocol error.
   */
  void prepare () 
    throws XAException, EXAThereIsNoXidException 
  {
    if (this.state == CREATED) 
      throw new XAException(XAException.XA_RDONLY);
    else
    if (this.state == ROLLBACKED) 
      throw new XAException(XAException.XA_RBROLLBACK);
    else
    if (this.state != ENDED) 
      throw new XAException(XAException.XAER_PROTO);
    
    if (session == null) 
      throw new XAException(XAException.XAER_RMERR);
    if (this.xid == null) 
      throw new XAException(XAException.XAER_NOTA);
    
    try {
      session.prepareWork(this.xid);
    } catch (EXAThereIsNoXidException e) {
      throw e;

    } catch (ENotInTransaction e) {
      throw new XAException(XAException.XAER_PROTO);

    } catch (ETransactionAlreadyPrepared e) {
      throw new XAException(XAException.XAER_PROTO);

    } catch (ETransactionRollbackByBroker e) {
      throw new XAException(XAException.XA_RBROLLBACK);

    } catch (EUnusableConnection e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (ETransactionFailure e) {
      throw new XAException(XAException.XAER_RMERR);

    } catch (ENetworkFailure e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (ESecurityPolicyViolation e) {
      throw new XAException(XAException.XAER_PROTO);

    } catch (EGeneralException e) {
      throw new XAException(XAException.XAER_RMERR);
    }

    // Reached only when prepareWork returned without an exception.
    this.state = PREPARED;
  }

  /*
   * mark the state of an instance to PREPARED
   */
  void markPrepared(int flags)
    throws XAException
  {
    // Sets PREPARED and the given flags without contacting the broker.
    setFlags(flags);
    this.state = PREPARED;
  }

  void resume () 
    throws XAException, EXAThereIsNoXidException 
  {
    // Any state or flag other than ENDED with TMSUSPEND gives XA_NOMIGRATE, where join reports
    // XAER_PROTO for the same kind of mismatch.
    if (this.state != ENDED || 
	getFlags() != XAResource.TMSUSPEND)
      throw new XAException(XAException.XA_NOMIGRATE);
    
    try {
      session.resumeGlobalTransaction(this.xid);
    } catch (EUnusableConnection e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (EXAThereIsNoXidException e) {
      throw e;

    } catch (ETransactionFailure e) {
      throw new XAException(XAException.XAER_RMERR);

    } catch (EGeneralException e) {
      throw new XAException(XAException.XAER_RMERR);
    }

    associateSession();
    setFlags(XAResource.TMRESUME);
    this.state = STARTED;
  }

  void rollback () 
    throws XAException, EXAThereIsNoXidException 
  {
    if (this.xid == null) 
      throw new XAException(XAException.XAER_NOTA);
    
    // STARTED, ENDED and PREPARED fall through to the rollback; the COMMITED case throws an
    // XAException built from a message only.
    switch (this.state) {
    case XATransactionBranch.CREATED:
      throw new XAException(XAException.XA_RDONLY);

    case XATransactionBranch.ROLLBACKED:
      throw new XAException(XAException.XA_RBROLLBACK);

    case XATransactionBranch.COMMITED:
      throw new XAException("txn(" + this.xid + ") has been commited");
    }
    
    if (session == null) 
      throw new XAException(XAException.XAER_RMERR);

    // The branch's received messages go back to the client session for redelivery; if it is
    // closing, they are only removed from the queue.
    Message[] recoverableMsgs = unacknowledgedMessages.removeAllMessages();
    if (clientSession != null && !clientSession.isClosing()) {
      clientSession.recoverReceivedMessageQueue(recoverableMsgs);
    }
    
    try {
      // The broker rollback runs after the local queue is emptied, so the queue is empty even when
      // this call throws.
      session.rollbackWork(false, this.xid);
    } catch (EXAThereIsNoXidException e) {
      throw e;

    } catch (EUnusableConnection e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (EUnknownTransaction e) {
      throw new XAException(XAException.XAER_PROTO);

    } catch (ETransactionFailure e) {
      throw new XAException(XAException.XAER_RMERR);

    } catch (ENetworkFailure e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (ESecurityPolicyViolation e) {
      throw new XAException(XAException.XAER_PROTO);

    } catch (EGeneralException e) {
      throw new XAException(XAException.XAER_RMERR);
    }

    this.state = ROLLBACKED;
  }

  void setFlags (int flags) 
  {
    this.flags = flags;
  }

  void start () 
    throws XAException, EXADuplicateXidException 
  {
    // Prints the xid when debugging is on.
    if (debugOn) XAResource.printXid(this.xid, "sonic");
    
    // Only a new branch can start; a second start on the same object is a protocol error.
    if (this.state != CREATED)
      throw new XAException(XAException.XAER_PROTO);
    if (session == null) 
      throw new XAException(XAException.XAER_RMERR);
    if (this.xid == null) 
      throw new XAException(XAException.XAER_NOTA);
    
    try {
      session.beginGlobalTransaction (this.xid);
    } catch (EUnusableConnection e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (EAlreadyInTransaction e) {
      throw new XAException(XAException.XAER_PROTO);

    } catch (EXADuplicateXidException e) {
      // Rethrown unchanged so a duplicate xid stays distinguishable from other failures.
      throw e;

    } catch (ETransactionFailure e) {
      throw new XAException(XAException.XAER_RMERR);

    } catch (EGeneralException e) {
      throw new XAException(XAException.XAER_RMERR);
    }

    // register this instance with the client session to receive events
    associateSession();

    // Flags and state change only after the broker begin and the session association both succeed.
    setFlags(XAResource.TMNOFLAGS);
    this.state = STARTED;
  }

  /**
   * Follows the same steps as end but saves TMSUSPEND, so only resume, not join, can restart the
   * branch; unlike end, a second suspend on an ENDED branch throws XAER_PROTO.
   */
  void suspend () 
    throws XAException, EXAThereIsNoXidException 
  {
    if (this.state != STARTED)
      throw new XAException(XAException.XAER_PROTO);

    if (session == null) 
      throw new XAException(XAException.XAER_RMERR);
    if (this.xid == null) 
      throw new XAException(XAException.XAER_NOTA);
    
    try {      
      if (clientSession == null)
        throw new XAException("Session not exist");

      // make sure that all previous messages are acknowledged to broker.
      clientSession.acknowledgeLastAsyncMsg();

      // Runs after the acknowledgement of earlier messages, so they are counted inside the
      // transaction being suspended.
      session.suspendGlobalTransaction(this.xid);
    } catch (EParameterIsNull e) {
      throw new XAException(XAException.XAER_NOTA);

    } catch (EUnusableConnection e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (ENetworkFailure e) {
      throw new XAException(XAException.XAER_RMFAIL);

    } catch (EXAThereIsNoXidException e) {
      throw e;

    } catch (ETransactionFailure e) {
      throw new XAException(XAException.XAER_RMERR);

    } catch (javax.jms.JMSException e) {
      throw new XAException("error when acknowledge last asyncronus received message.");
    }

    //release associated events and resources
    dissociateSession();
    setFlags(XAResource.TMSUSPEND);
    this.state = ENDED;
  }

}
