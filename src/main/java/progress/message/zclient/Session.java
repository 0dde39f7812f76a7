package progress.message.zclient;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import progress.message.client.EAlreadyInTransaction;
import progress.message.client.EEmptyEnvelope;
import progress.message.client.EEnvelopeIsNotRequest;
import progress.message.client.EGeneralException;
import progress.message.client.EIntegrityCompromised;
import progress.message.client.EInterrupted;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EMessageTypeMismatch;
import progress.message.client.ENetworkFailure;
import progress.message.client.ENoSubscribersFound;
import progress.message.client.ENotConnected;
import progress.message.client.ENotInTransaction;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.ESubjectNotSet;
import progress.message.client.ETimeout;
import progress.message.client.ETransactionAlreadyPrepared;
import progress.message.client.ETransactionFailure;
import progress.message.client.ETransactionRollbackByBroker;
import progress.message.client.EUnknownTransaction;
import progress.message.client.EUnusableConnection;
import progress.message.client.EUsage;
import progress.message.client.EXADuplicateXidException;
import progress.message.client.EXAThereIsNoXidException;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.resources.prMessageFormat;
import progress.message.util.ArrayUtil;

/**
 * Provides a context for communication between the client application and
 * the message broker, including local and XA transactions.
 */

public class Session
{
  // Transaction states.
  private static final short STATE_NONE = 0;

  /**
   * Deferred transaction: the first publish, acknowledge or solicit asks the broker for a
   * transaction id through beginImplicitTransaction and moves to STATE_ACTIVE. Commit and rollback
   * just return to STATE_NONE without contacting the broker.
   */
  private static final short STATE_AUTO_BEGIN_PENDING = 1;

  /**
   * A broker transaction exists and txnId holds its id. Published envelopes are tagged with it,
   * and guaranteed acknowledgements are queued in pendingAcks until commit or rollback.
   */
  private static final short STATE_ACTIVE = 2;

  /**
   * Reached only from STATE_AUTO_BEGIN_PENDING through prepareWork, so no broker transaction
   * exists. Commit and rollback reset it to STATE_NONE locally, without a request.
   */
  private static final short STATE_PREPARING = 3;

  /**
   * The broker holds txnId prepared. Publishing, acknowledging and soliciting throw
   * ETransactionAlreadyPrepared until commitWork or rollbackWork resolves it.
   */
  private static final short STATE_PREPARED = 4;

  // The connection this session was created from.
  protected Connection connection;

  // The current transaction state.
  private short txnState;

  // The transaction id associated with the current transaction.
  private int txnId;

  // Solicitations pending on this Session for this transaction
  private Vector solicitations;

  // Queue of Envelopes pending to be acknowledged when an explicit
  // transaction is committed.
  private FastVector pendingAcks;

  // JTA/TX extension support:
  private boolean xaTxn = false;

  /**
   * The publish timeout value for an asynchronous publish operation.
   */
  public static final int ASYNC = 0;

  /**
   * The publish timeout value for a synchronous publish operation.
   * 
   */
  public static final int SYNC = -1;

  // ///////////////////////////////////////////////////////
  //
  // No-Args Work Scope Begin Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  /**
   * Creates a session instance.
   * 
   * @param parent
   *          the connection this session should be associated with
   * @exception EParameterIsNull
   *              if <code>parent</code> is null
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   */
  public Session(Connection parent) throws EGeneralException,
    EParameterIsNull, EUnusableConnection
  {
    // Both checks run before any field is assigned, so a rejected parent never receives a
    // registered session.
    if (parent == null)
    {
      throw new EParameterIsNull("parent");
    }

    if (parent.isUnusable())
    {
      throw new EUnusableConnection();
    }

    // Assign the parent connection.
    this.connection = parent;
    
    // Initialize the transaction state.
    txnState = STATE_NONE;

    // Initialize the envelope vector.
    solicitations = new Vector();

    // Initialize the pending acknowledgements vector.
    pendingAcks = new FastVector();

    // Registration is the last step, so the connection only sees a session whose state,
    // solicitation list and ack list are already initialized.
    parent.registerSession(this);
  }

  /**
   * Creates an XA session in the prepared state for the given transaction id.
   * 
   * @param parent
   *          the connection this session should be associated with
   * @param txnId
   *          the id of the prepared transaction
   * @exception EParameterIsNull
   *              if <code>parent</code> is null
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   */
  public Session(Connection parent, int txnId) throws EGeneralException,
    EParameterIsNull, EUnusableConnection
  {
    // Delegates through Session(parent, true), so the session is already registered with the
    // connection before txnId and the prepared state below are set.
    this(parent, true);
    this.txnId = txnId;
    // Starts in STATE_PREPARED, so the only ways forward are commitWork or rollbackWork with the
    // xid. Each sends this txnId to the broker.
    txnState = STATE_PREPARED;
  }

  /**
   * Creates a session instance.
   * 
   * @param parent
   *          the connection this session should be associated with
   * @param xaTxn
   *          whether this session uses XA transactions
   * @exception EParameterIsNull
   *              if <code>parent</code> is null
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   */
  public Session(Connection parent, boolean xaTxn) throws EGeneralException,
    EParameterIsNull, EUnusableConnection
  {
    this(parent);
    // Assigned after this(parent) has already registered the session with the connection.
    this.xaTxn = xaTxn;
  }

  // ///////////////////////////////////////////////////////
  //
  // No-Args Work Scope End Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  // ///////////////////////////////////////////////////////
  //
  // Acknowledge Guaranteed Message Begin Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  /**
   * Acknowledges a received Envelope that contains a guaranteed message.
   * 
   * @param envelope
   *                the delivered Envelope to be acknowledged
   * @exception ENetworkFailure
   *                     if a network exception occurred while sending an
   *                     acknowledgment to the broker.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     acknowledge a delivered Envelope containing a
   *                     guaranteed message.
   * @exception ETransactionFailure
   *                     if unable to register this acknowledgement in the
   *                     current transaction.
   */
  public void acknowledge(Envelope envelope) throws ENetworkFailure,
    ESecurityPolicyViolation, ETransactionFailure, EGeneralException
  {

    // Defaults noFlush to false.
    acknowledge(envelope, false);
  }

  /**
   * Acknowledges a received Envelope that contains a guaranteed message.
   * 
   * @param envelope
   *                the delivered Envelope to be acknowledged
   * @param noFlush
   *                flag passed on with the acknowledgement.
   * @exception ENetworkFailure
   *                     if a network exception occurred while sending an
   *                     acknowledgment to the broker.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     acknowledge a delivered Envelope containing a
   *                     guaranteed message.
   * @exception ETransactionFailure
   *                     if unable to register this acknowledgement in the
   *                     current transaction.
   * @exception EGeneralException
   */
  public void acknowledge(Envelope envelope, boolean noFlush)
    throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
    EGeneralException 
  {

    // A timeout of -1 is passed through unchanged. Only the transacted branch hands the timeout to
    // the broker call.
    acknowledge(envelope, noFlush, -1);
  }

  /**
   * Acknowledges a received Envelope that contains a guaranteed message.
   * 
   * @param envelope
   *                the delivered Envelope to be acknowledged
   * @param noFlush
   *                flag passed on with the acknowledgement.
   * @param timeout
   *                the timeout passed on with a transacted acknowledgement.
   * @exception ENetworkFailure
   *                     if a network exception occurred while sending an
   *                     acknowledgment to the broker.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     acknowledge a delivered Envelope containing a
   *                     guaranteed message.
   * @exception ETransactionFailure
   *                     if unable to register this acknowledgement in the
   *                     current transaction.
   * @exception EGeneralException
   */
  public void acknowledge(Envelope envelope, boolean noFlush, long timeout)
    throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
    EGeneralException 
  {

    // check if the envelope was already acknowledged
    if (envelope.isAcknowledged())
    {
      // Repeated calls for the same envelope do nothing once it is marked acknowledged.
      return;
    }
    else if (!envelope.isGuaranteed())
    {
      // This is just a regular Envelope, we can simply ack to broker.
      envelope.sendAck(connection, noFlush, false);
      // Non-guaranteed envelopes skip the connection check and the transaction state entirely, and
      // are acknowledged even inside a transaction.
      return;
    }

    // Ensure the connection is still valid.
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    // Outside a transaction the ack goes straight to the broker. Inside one, the ack is recorded
    // in the broker transaction and also queued locally, so commit can send the final ack.
    switch (txnState)
    {
      case STATE_NONE:
        envelope.sendAck(connection, noFlush, false);
        break;

      case STATE_AUTO_BEGIN_PENDING:
        // Sets txnId and moves to STATE_ACTIVE, so the fall-through below tags the ack with the
        // new id.
        beginImplicitTransaction();

      /*
       * Begin the implicit transaction and fall through to the next state...
       */
      case STATE_ACTIVE:
        // Add the Envelope to the pending acknowledgement collection.
        long guarId = envelope.getGuarTracking();

        // Locked because flushPendingAcks and rollbackWork read or clear the same list under this
        // monitor.
        synchronized (pendingAcks)
        {
          // Queued before the broker call. commitWork later sends the final ack for every queued
          // envelope, and rollbackWork drops them without sending.
          pendingAcks.addElement(envelope);
        }

        connection.ackGuaranteedInTxn(guarId, true, txnId, timeout);
        break;

      case STATE_PREPARING:
      // A prepared transaction accepts no further acknowledgements.
      case STATE_PREPARED:
        throw new ETransactionAlreadyPrepared("");
    }

  }

  /**
   * Acknowledges a received Envelope that contains a guaranteed queue message.
   * 
   */
  public void acknowledgeQmsg(Envelope envelope, long timeout)
    throws ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
    EGeneralException 
  {

    // only guaranteed envelopes that are not yet acknowledged
    if (envelope.isGuaranteed() && !(envelope.isAcknowledged()) 
    		&& !(envelope.forwardAcknowledged()) )
    {
      // Ensure the connection is still valid.
      if (!connection.isConnected())
      {
        throw new ENotConnected();
      }

      // Same state handling as acknowledge, but queue messages go through ackQmsg and
      // ackQmsgInTxn.
      switch (txnState)
      {
        case STATE_NONE:
          long guarId = envelope.getGuarTracking();

          String uid = null;

          // No transaction: txn id 0 and the flag false are sent with the ack.
          connection.ackQmsg(guarId, false, 0, timeout);
          break;

        case STATE_AUTO_BEGIN_PENDING:
          // Starts the broker transaction and falls through to STATE_ACTIVE, using the new txnId.
          beginImplicitTransaction();

        /*
         * Begin the implicit transaction and fall through to the next
         * state...
         */
        case STATE_ACTIVE:
          // Add the Envelope to the pending acknowledgement collection.
          long guarTracking = envelope.getGuarTracking();

          synchronized (pendingAcks)
          {
            pendingAcks.addElement(envelope);
          }

          connection.ackQmsgInTxn(guarTracking, true, txnId, timeout);
          break;

        case STATE_PREPARING:
        case STATE_PREPARED:
          throw new ETransactionAlreadyPrepared("");
      } // end switch
    }
    // An envelope that is not guaranteed, already acknowledged or forward-acknowledged reaches
    // here with no ack sent and no connection check. Unlike acknowledge, a non-guaranteed envelope
    // is not acked at all.
    return;
  } // end for ack qmsg

  // ///////////////////////////////////////////////////////
  //
  // Acknowledge Guaranteed Message End Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  // ///////////////////////////////////////////////////////
  //
  // JTA/TX Extension Begin Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  public void beginGlobalTransaction(Object xid)
    throws EUnusableConnection, EAlreadyInTransaction, ETransactionFailure,
    EXADuplicateXidException, EGeneralException
  {
    // Global transactions need a session created with xaTxn true. Checks run in this order, so a
    // non-XA session fails with EUsage even when xid is null.
    if (isXATxn() == false)
    {
      throw new EUsage(99, "non XA txn should not start by this method.");
    }

    if (xid == null)
    {
      throw new EParameterIsNull("xid");
    }

    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    // Can't begin a new transaction if one is in progress.
    if (txnState != STATE_NONE)
    {
      // Any state other than STATE_NONE is rejected, including STATE_PREPARED from the recovery
      // constructor and an active local transaction.
      throw new EAlreadyInTransaction();
    }

    short reply;
    Message aMessage, rep;

    try
    {
      String adminSubject = connection.getAdminPrefix()
                              + ".beginGlobalTransaction";

      aMessage = new Message(adminSubject);
      aMessage.writeObject(xid);

      // Submit the request for the beginGlobalTransaction service. The
      // reply is one of the following:
      // code reply
      // 0 txnId as an int
      // 11 duplicate XID
      // someothercode unable to start txn error

      rep = request(aMessage);
      reply = rep.readShort();

      switch (reply)
      {
        case 0:
          // The id follows the code only on success. txnState changes only after the id has been
          // read, so an IOException here leaves the session in STATE_NONE.
          txnId = rep.readInt();
          txnState = STATE_ACTIVE;
          break;

        case 11:
          // Code 11: the broker already knows this xid.
          throw new EXADuplicateXidException(xid.toString());

        default:
          throw new ETransactionFailure(126,
            SessionConfig.INVALID_BEG_TXN_REPLY);

      } // switch

    } // try
    catch (ENoSubscribersFound e)
    {
      // No subscriber on the admin subject means no broker service answered, so this is reported
      // as a network failure rather than a transaction failure.
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch (EGeneralException e)
    {
      throw e;
    }
    catch (IOException e2)
    {
      // A reply too short to read maps to the same failure as an unexpected reply code. The state
      // is unchanged.
      throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
    }
    return;
  }

  // ///////////////////////////////////////////////////////
  //
  // Public Transaction Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  /**
   * Starts a transaction immediately after previous commit/rollback.
   * 
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   * @exception EAlreadyInTransaction
   *              if there is a transaction currently in progress. beginWork
   *              MUST be called after commitWork or rollbackWork.
   * @exception ETransactionFailure
   *              if unable to start the implicit transaction.
   */
  public void beginWork() throws EUnusableConnection, EAlreadyInTransaction,
    ETransactionFailure, EGeneralException
  {
    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    // Can't begin a new transaction if one is in progress.
    if (txnState != STATE_NONE)
    {
      throw new EAlreadyInTransaction();
    }

    // Unlike the deferred begin, this contacts the broker at once and leaves the session in
    // STATE_ACTIVE with a fresh txnId.
    beginImplicitTransaction();
  }

  /**
   * Creates an Envelope that can be sent to the message broker.
   * 
   * @param message
   *                the IMessage whose subject was set.
   */
  protected Envelope createEnvelope(IMessage message)
  {

    String msgSubject = message.getSubject();
    // The node is looked up by the message's own subject, so the subject must already be set.
    Subject s = connection.getSubjectTree().getSubjectNode(msgSubject);
    Label l = s.getPublishLabel();

    Envelope envelope = new Envelope(message, l);

    return envelope;
  }

  /** Utility method to build a Message that can be submitted to the broker. */
  protected Message buildSubscribeMessage(String subjectExp, Label dlv)
    throws EInvalidSubjectSyntax
  {
    // The admin prefix is built from the effective uid and application id here, not taken from
    // connection.getAdminPrefix().
    Message msg = new Message(SessionConfig.getAdminPrefix(connection
      .getEffectiveUid(), connection.getApplicationId())
      + ".subscribe");

    try
    {
      // Payload: the subject expression as UTF, then the serialized delivery label, in this order.
      msg.writeUTF(subjectExp);
      dlv.serialize(msg);
    }
    catch (IOException ex)
    {
      // Any write failure is reported as a subject syntax error that carries the IOException text.
      throw new EInvalidSubjectSyntax(prMessageFormat.format(prAccessor
        .getString("STR138"), new Object[]
      { ex.toString() }));
    }
    return msg;
  }

  /** Utility method to build a Message that can be submitted to the broker. */
  protected Message buildUnsubscribeMessage(String subjectExp)
    throws EInvalidSubjectSyntax
  {
    Message msg = new Message(SessionConfig.getAdminPrefix(connection
      .getEffectiveUid(), connection.getApplicationId())
      + ".unsubscribe");

    try
    {
      // subscription id 0
      msg.writeInt(0);
      // Payload: int 0 as the subscription id, then the subject expression as UTF.
      msg.writeUTF(subjectExp);
    }
    catch (IOException ex)
    {
      throw new EInvalidSubjectSyntax(prMessageFormat.format(prAccessor
        .getString("STR138"), new Object[]
      { ex.toString() }));
    }
    return msg;
  }

  /**
   * Sends ack msgs to broker, called on commit to flush unacknowledged msgs
   * at broker
   */
  private void flushPendingAcks() throws ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException 
  {
    // Clear the solicitations for this transaction.
    solicitations.removeAllElements();

    // Send pending ack msgs to broker
    synchronized (pendingAcks)
    {
      // The solicitations above are only removed from the list, not cancelled as rollbackWork
      // does. Only the first m_count slots of the backing array hold queued envelopes. Each gets
      // its final ack with the flags false and true.
      for (int i = 0; i < pendingAcks.m_count; i++)
      {
        ((Envelope)pendingAcks.m_data[i]).sendAck(connection, false, true);
      }

      // Resetting the count empties the list. If sendAck throws, this line is not reached and
      // every envelope stays queued, including those already sent.
      pendingAcks.m_count = 0; // clear the vector
      return;
    }
  }

  /**
   * Commits the current implicit transaction.
   * 
   * @exception ENotInTransaction
   *              if there is no transaction currently in progress. beginWork
   *              MUST be called before commit can be called.
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   * @exception EUnknownTransaction
   *              if the broker is unable to resolve the transaction being
   *              committed.
   * @exception ETransactionRollbackByBroker
   *              if the broker had rolled back the transaction.
   * @exception ETransactionFailure
   *              if unable to commit the implicit transaction.
   * @exception ENetworkFailure
   *              if a network exception occurred while committing the
   *              transaction.
   * @exception ESecurityPolicyViolation
   *              if a security exception occurred while attempting to access
   *              a system managed destination.
   */
  public void commitWork() throws ENotInTransaction, EUnusableConnection,
    EUnknownTransaction, ETransactionRollbackByBroker, ETransactionFailure,
    ENetworkFailure, ESecurityPolicyViolation, EGeneralException
  {
    // No new txn id, no duplication key and no xid: the plain local commit.
    commitWork(false, null, -1, null);
  }

  /**
   * Commits the current implicit transaction.
   * 
   * @exception ENotInTransaction
   *              if there is no transaction currently in progress. beginWork
   *              MUST be called before commit can be called.
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   * @exception EUnknownTransaction
   *              if the broker is unable to resolve the transaction being
   *              committed.
   * @exception ETransactionRollbackByBroker
   *              if the broker had rolled back the transaction.
   * @exception ETransactionFailure
   *              if unable to commit the implicit transaction.
   * @exception ENetworkFailure
   *              if a network exception occurred while committing the
   *              transaction.
   * @exception ESecurityPolicyViolation
   *              if a security exception occurred while attempting to access
   *              a system managed destination.
   */
  synchronized public void commitWork(boolean returnTxnId, Object xid)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException
  {
    // Passes -1 as the duplication timeout, which is only read when a duplication key is given.
    commitWork(returnTxnId, null, -1, xid);
  }

  /**
   * Commits the current implicit transaction with duplicate detection.
   * 
   */
  synchronized public void commitWork(boolean returnTxnId,
    String duplicationKey, long duplicationTimeout) throws ENotInTransaction,
    EUnusableConnection, EUnknownTransaction, ETransactionRollbackByBroker,
    ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation,
    EGeneralException
  {
    commitWork(returnTxnId, duplicationKey, duplicationTimeout, null);
  }

  /** Commits the current implicit transaction. */
  synchronized public void commitWork(boolean returnTxnId,
    String duplicationKey, long duplicationTimeout, Object xid)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionRollbackByBroker, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException
  {

    // Only STATE_ACTIVE and STATE_PREPARED contact the broker. Success and the broker-rollback
    // path both end in flushPendingAcks. When returnTxnId is true and the broker returns an id,
    // the session reopens in STATE_ACTIVE under that id.
    boolean returnNewTxnId = false;
    int newTxnId = 0;
    Message aMessage = null, rep = null;
    String errMsg = prAccessor.getString("STR135");
    String errMsgPrepare = prAccessor.getString("STR136");
    short reply;

    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    // Commit the Envelopes associated with the current transaction.
    txnSwitch:
    switch (txnState)
    {
      case STATE_NONE:
        throw new ENotInTransaction(prAccessor.getString("STR132"));

      // No broker transaction exists. Falls through to reset the state, and pending acks are still
      // flushed after the switch.
      case STATE_AUTO_BEGIN_PENDING:
        txnState = STATE_NONE; // no-op

      /*
       * Fall through to next state...
       */
      case STATE_PREPARING:
        txnState = STATE_NONE;
        break;

      case STATE_ACTIVE:
      case STATE_PREPARED:

        // An exception thrown before a reply code is read leaves txnState and pendingAcks as they
        // were.
        try
        {
          boolean usingTraditionalMode = false;
          ReplyJob witness = null;
          IMgram mgram = null;

          // A duplication key selects the admin commitTransactionNoDup request, even on an XA
          // session. That request carries no xid.
          if (duplicationKey == null)
          {
            // Regular commit protocol...

            if (isXATxn())
            {
              if (xid == null)
              {
                // XA commits need the xid. The state is left unchanged.
                throw new EParameterIsNull("xid");
              }

              // JTA/TX extension:
              String adminSubject = connection.getAdminPrefix()
                                      + ".commitGlobalTransaction";

              aMessage = new Message(adminSubject);
              aMessage.writeObject(xid);
              // Payload: the xid object, the txn id, then whether the broker should return a new
              // transaction id.
              aMessage.writeInt(txnId);
              aMessage.writeBoolean(returnTxnId);
            }
            else
            {
              usingTraditionalMode = true;

              // The reply job is registered before the request is sent, so even an immediate reply
              // finds its correlation entry.
              witness = new ReplyJob();

              int tracking = connection.registerReply(witness);

              MgramFactory mf = MgramFactory.getMgramFactory();

              // The tracking number from registerReply travels in the request, so the reply can be
              // matched back to witness.
              mgram = mf.buildTxnRequest(returnTxnId, txnId, tracking, 
            		  connection.getClientId(), connection.getChannel());
            }
          }
          else
          {
            // Synchronous, atomic, commit of a 'duplicate detected message.'

            String adminSubject = connection.getAdminPrefix()
              + ".commitTransactionNoDup";

            aMessage = new Message(adminSubject);

            // Payload: txn id, returnTxnId flag, duplication key, duplication timeout, in this
            // order.
            aMessage.writeInt(txnId);
            aMessage.writeBoolean(returnTxnId);
            aMessage.writeUTF(duplicationKey);
            aMessage.writeLong(duplicationTimeout);
          }

          if (usingTraditionalMode)
          {
            // Send the transaction request mgram.
            connection.getClientSender().send(mgram);

            ReplyJob replyAck = witness;
            // Waits without a time limit for the broker's reply.
            replyAck.join();

            IMgram replyMgram = replyAck.getReplyMgram();

            int offset = 0;
            byte[] buffer = replyMgram.getPayload();

            // reply code, followed by 4 skipped bytes, then the new txn id
            reply = ArrayUtil.readShort(buffer, offset);
            offset += 2;
            // The offset goes 0, then 2, then 6, so the new id occupies bytes 6 to 9 of the
            // payload.
            offset += 4;

            // Read on every reply, but it only takes effect when returnTxnId is true.
            newTxnId = ArrayUtil.readInt(buffer, offset); 
            offset += 4;
          }
          else
          {
            // Admin path: the reply is a Message. Its code is read with readShort, followed by the
            // new id when one was requested.
            rep = request(aMessage);
            
            reply = rep.readShort();
          }


          // Code 0 commits. Code 2 throws EUnknownTransaction when prepared and is otherwise
          // handled as a broker rollback. Code 4 is a broker rollback. Codes 7 to 10 are duplicate
          // detection. Codes 11 and 12 are xid errors. Code 3, code 6 and anything else throw
          // without changing the state.
          switch (reply)
          {
            case 0:
              txnState = STATE_NONE;

              if (returnTxnId == true)
              {
                // rep is null in traditional mode, where newTxnId was already taken from the mgram
                // payload.
                if (!usingTraditionalMode)
                {
                  newTxnId = rep.readInt();
                }

                returnNewTxnId = true;
              }

              // Leaves the outer switch, skipping the broker-rollback handling below, and goes to
              // the common flush and restore.
              break txnSwitch;

            case 2:
              if (txnState == STATE_PREPARED)
              {
                txnState = STATE_NONE;
                throw new EUnknownTransaction("");
              }
              // From STATE_ACTIVE, code 2 falls out of this switch into the broker-rollback
              // handling.
              break;

            case 3:
              throw new ETransactionFailure(125, errMsgPrepare);

            case 4:
              // The broker rolled the transaction back. This is handled after the switch.
              break;

            case 6:
              throw new ETransactionFailure(158,
                SessionConfig.ERRMSG_TXN_ACC_VIOL);

            case 7:
            case 8:
            case 9:
            case 10:

              // Duplicate detection: the state is reset, acks are flushed and, if asked, a new
              // transaction is opened before the failure is thrown. The caller gets an exception,
              // but the session is already in its post-commit state.
              txnState = STATE_NONE;

              if (returnTxnId == true)
              {
                if (!usingTraditionalMode)
                {
                  newTxnId = rep.readInt();
                }

                returnNewTxnId = true;
              }

              // Clear pending ack list
              flushPendingAcks();

              if (returnNewTxnId == true)
              {
                restoreTransactionState(newTxnId);
              }

              // The reply code itself, 7 to 10, becomes the failure code.
              throw new ETransactionFailure(reply,
                "Duplicate Transaction Detection exception");

            // A null xid is reported with the text null instead of being dereferenced.
            case 11:
              if (xid == null)
              {
                throw new EXADuplicateXidException("null");
              }
              throw new EXADuplicateXidException(xid.toString());

            case 12:
              if (xid == null)
              {
                throw new EXAThereIsNoXidException("null");
              }
              throw new EXAThereIsNoXidException(xid.toString());

            default:
              throw new ETransactionFailure(124, errMsg);

          } // switch

          /*
           * The transaction has been rolled back by broker. Clear the
           * implicit transaction by flushing the pending acknowledgements.
           */
          txnState = STATE_NONE;

          if (returnTxnId == true)
          {
            if (!usingTraditionalMode)
            {
              newTxnId = rep.readInt();
            }

            returnNewTxnId = true;
          }

          // Clear pending ack list
          flushPendingAcks();

          if (returnNewTxnId == true)
          {
            restoreTransactionState(newTxnId);
          }

          // Thrown only after the state is reset and the acks are flushed. The caller sees the
          // broker rollback, but the session is already cleared or reopened.
          throw new ETransactionRollbackByBroker("");

        } // try
        catch (ENoSubscribersFound e)
        {
          throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
        catch (EGeneralException e)
        {
          throw e;
        }
        catch (IOException e2)
        {
          // An unreadable reply is reported as a commit failure. When it occurs before the reply
          // code is handled, the state and pendingAcks are unchanged.
          throw new ETransactionFailure(124, errMsg);
        }

    } // switch statement

    // Clear pending ack list
    flushPendingAcks();

    // For STATE_AUTO_BEGIN_PENDING and STATE_PREPARING returnNewTxnId stays false, so no new
    // transaction opens even when returnTxnId was true.
    if (returnNewTxnId == true)
    {
      restoreTransactionState(newTxnId);
    }

    return;
  }

  /**
   * Ends the global transaction.
   * 
   * @param xid
   *          - A transaction identifier
   * 
   * @exception EParameterIsNull
   *          if param is null.
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   * @exception EXAThereIsNoXidException
   *          when the broker does not recognize the xid
   */
  public void endGlobalTransaction(Object xid) throws EParameterIsNull,
    EUnusableConnection, ENetworkFailure, EXAThereIsNoXidException,
    ETransactionFailure
  {
    // Sends the session's current txnId with the xid. No txnState precondition is checked.
    if (xid == null)
    {
      throw new EParameterIsNull("xid");
    }

    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    Message aMessage, rep;
    short reply;

    try
    {
      String adminSubject = connection.getAdminPrefix()
                              + ".endGlobalTransaction";

      aMessage = new Message(adminSubject);
      aMessage.writeObject(xid);
      aMessage.writeInt(txnId);

      // Submit the request for the end service. The
      // reply Message is one of the following:
      // code reply
      // 0 success
      // 12 xid not recognized

      rep = request(aMessage);
      reply = rep.readShort();

      switch (reply)
      {
        // Success leaves txnState unchanged. Only commit, rollback, prepare, join and resume move
        // it.
        case 0:
          break;

        case 2:
          // Codes 2 and 3 put the session's current txnId into the failure text.
          throw new ETransactionFailure(126, "txn(" + txnId
            + ") not found in broker.");

        case 3:
          throw new ETransactionFailure(126, "txn(" + txnId
            + ") sequence error in broker.");

        case 12:
          throw new EXAThereIsNoXidException(xid.toString());

        default:
          throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
      } // switch

    } // try
    catch (ENoSubscribersFound e)
    {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch (IOException e2)
    {
      throw new ETransactionFailure(126, prAccessor
        .getString("INVALID_END_TXN_REPLY"));
    }

  } // end of public API

  public Connection getConnection()
  {
    return connection;
  }

  /**
   * Returns the transactions that the broker holds in the prepared state, so
   * that they can be recovered.
   * 
   * @return
   *     A Vector of the transaction identifiers read from the broker's reply
   * 
   * 
   * @exception EUnusableConnection
   *          if the client connection to the message broker is unusable.
   */
  public Vector getPreparedGlobalTransactions() throws EUnusableConnection,
    ENetworkFailure, ETransactionFailure
  {
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    // Reply layout: an int count followed by that many serialized xids. A count of 0 returns an
    // empty Vector.
    Vector gxids = new Vector();

    try
    {
      String adminSubject = connection.getAdminPrefix()
                              + ".getPreparedGlobalTransactions";

      Message aMessage = new Message(adminSubject);
      Message rep = request(aMessage);

      // Get the whole size of the Vector first
      int size = rep.readInt();

      // A negative count runs no iterations and also returns an empty Vector.
      for (int idx = 0; idx < size; idx++)
      {
        Object gxid = rep.readObject();
        gxids.addElement(gxid);
      }

    } // try
    catch (ENoSubscribersFound e)
    {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch (ClassNotFoundException e2)
    {
      // A reply object whose class cannot be loaded locally is reported as a network failure, not
      // a transaction failure.
      throw new ENetworkFailure(176, "ClassNotFound from rep.readObject()");
    }
    catch (IOException e2)
    {
      // A reply holding fewer objects than its count promised ends here.
      throw new ETransactionFailure(126, prAccessor
        .getString("INVALID_END_TXN_REPLY"));
    }

    return gxids;

  } // end of recovery API

  /**
   * Returns whether this client has been granted GUARANTEED delivery to the
   * specified destination.
   * 
   * @param subjectExp
   *        The fully qualified subject name.
   * @return boolean whether if GUARANTEED delivery is enabled.
   */
  public boolean isGuaranteedAllowed(String subjectExp)
  {
    // Any failure, including a closed connection or an empty subject, yields false rather than an
    // exception.
    return checkOperationAllowed("GUARANTEE", subjectExp);
  }

  /**
   * Returns the state of this Session, true if it is in-work-scope, false
   * otherwise.
   * 
   * @return whether this Session is in work scope
   */
  public boolean isInWorkScope()
  {
    // Return false if there isn't one in progress.
    return (txnState != STATE_NONE);
  }

  /**
   * Utility method to query broker whether client is allowed to issue a
   * particular request.
   * 
   * @param request
   *          Uppercase string identifying the request.
   * @param subject
   *          The fully qualified subject destination.
   */
  private boolean checkOperationAllowed(String request, String subject)
  {

    // Denial and every kind of failure both produce false, so callers cannot tell them apart.
    boolean retVal = false;

    // Ensure the Subject is not empty.
    if (connection.isUnusable() || (!connection.isConnected())
      || subject == null || subject.compareTo("") == 0)
    {
      // A null or empty subject, or a connection that is unusable or not connected, is answered
      // false without a broker call.
      return retVal;
    }

    try
    {
      String subjectStub = connection.getAdminPrefix() + ".";
      String adminSubject = subjectStub + "isOperationAllowed";
      Message aMessage = new Message(adminSubject);
      // Payload: the request name, then the subject, both as UTF.
      aMessage.writeUTF(request);
      aMessage.writeUTF(subject);

      Message aReply = request(aMessage);
      retVal = aReply.readBoolean();
    }
    // If an exception is thrown then return false.
    catch (Exception e)
    {
    }
    // Any exception above, checked messaging failures included, is caught and leaves retVal false.
    return retVal;
  }

  /**
   * Returns whether this client has been granted publish access to the
   * specified destination.
   * 
   * @param subjectExp
   *        The fully qualified subject name.
   * @return whether publishing is allowed
   */
  public boolean isPublishAllowed(String subjectExp)
  {

    return checkOperationAllowed("PUBLISH", subjectExp);
  }

  /**
   * Returns whether this client has been granted subscriber access to the
   * specified destination.
   * 
   * @param subjectExp
   *        The fully qualified subject name.
   * @return whether subscribing is allowed
   */
  public boolean isSubscribeAllowed(String subjectExp)
  {

    return checkOperationAllowed("SUBSCRIBE", subjectExp);
  }

  /**
   * Asks the broker whether the given XID is known.
   * 
   * @param xid
   *          - A transaction identifier
   * 
   * @exception EParameterIsNull
   *          if param is null.
   * @exception ETransactionFailure
   *          if the reply cannot be read.
   */
  public boolean isThereXid(Object xid) throws EParameterIsNull,
    EUnusableConnection, ENetworkFailure, ETransactionFailure
  {
    if (xid == null)
    {
      throw new EParameterIsNull("xid");
    }

    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    Message aMessage, rep;
    boolean reply = false;

    try
    {
      String adminSubject = connection.getAdminPrefix() + ".isThereXid";
      aMessage = new Message(adminSubject);
      aMessage.writeObject(xid);

      // Submit the request; the reply is a boolean.

      rep = request(aMessage);
      // The reply is a single boolean. The session state is not touched.
      reply = rep.readBoolean();

    } // try
    catch (ENoSubscribersFound e)
    {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch (IOException e2)
    {
      throw new ETransactionFailure(126, prAccessor
        .getString("INVALID_END_TXN_REPLY"));
    }

    return reply;
  } // end of public API

  public boolean isXATxn()
  {
    return this.xaTxn;
  }

  /**
   * Starts or resumes work on behalf of a global transaction.
   * 
   * @param xid
   *          - A transaction identifier
   * 
   * @exception EParameterIsNull
   *          if param is null.
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   * @exception EXAThereIsNoXidException
   *          when the broker does not recognize the xid
   * @exception ETransactionFailure
   *          when the broker does not know the transaction or reports a
   *          sequence error
   */
  public void joinGlobalTransaction(Object xid)
    throws EUnusableConnection, ETransactionFailure,
    EXAThereIsNoXidException, EGeneralException
  {
    if (xid == null)
    {
      throw new EParameterIsNull("xid");
    }

    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    Message aMessage, rep;
    short reply;

    try
    {
      String adminSubject = connection.getAdminPrefix()
                              + ".joinGlobalTransaction";

      aMessage = new Message(adminSubject);
      aMessage.writeObject(xid);
      // Sends the session's current txnId. The join itself does not change it.
      aMessage.writeInt(txnId);

      // Submit the request for the join service. The
      // reply Message is one of the following:
      // code reply
      // 0 success
      // 12 xid not recognized

      rep = request(aMessage);
      reply = rep.readShort();

      switch (reply)
      {
        case 0:
          // Marks the session active under the txnId it already held. No txnState precondition is
          // checked before the request.
          txnState = STATE_ACTIVE;
          break;

        case 2:
          throw new ETransactionFailure(126, "txn(" + txnId
            + ") not found in broker.");

        case 3:
          throw new ETransactionFailure(126, "txn(" + txnId
            + ") sequence error in broker.");

        case 12:
          throw new EXAThereIsNoXidException(xid.toString());

        default:
          throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
      } // switch

    } // try
    catch (ENoSubscribersFound e)
    {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch (IOException e2)
    {
      throw new ETransactionFailure(126, prAccessor
        .getString("INVALID_END_TXN_REPLY"));
    }

  } // end of public API

  /**
   * Prepares the pending implicit transaction.
   * 
   * @exception ENotInTransaction
   *              if there is no transaction currently in progress. beginWork
   *              MUST be called before prepare can be called.
   * @exception ETransactionAlreadyPrepared
   *              if the transaction has been already prepared. A transaction
   *              can be prepared only once.
   * @exception ETransactionRollbackByBroker
   *              if the broker had rolled back the transaction.
   * @exception ETransactionFailure
   *              if unable to commit the implicit transaction.
   * @exception ENetworkFailure
   *              if a network exception occurred while committing the
   *              transaction.
   * @exception ESecurityPolicyViolation
   *              if a security exception occurred while attempting to access
   *              a system managed destination.
   */
  public boolean prepareWork(Object xid) throws ENotInTransaction,
    ETransactionAlreadyPrepared, ETransactionRollbackByBroker,
    EUnusableConnection, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException
  {
    // Returns true whenever it returns normally. Every failure is an exception.
    String errMsg = prAccessor.getString("STR133");
    String errMsgPrepare = prAccessor.getString("STR134");

    Message aMessage, rep;
    short reply;

    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    // Change the transaction state.
    switch (txnState)
    {
      case STATE_NONE:
        throw new ENotInTransaction(prAccessor.getString("STR132"));

      // No broker transaction exists yet, so nothing is sent. A later commit or rollback resets
      // STATE_PREPARING locally.
      case STATE_AUTO_BEGIN_PENDING:
        // The implicit transaction has not been started yet.
        txnState = STATE_PREPARING;
        break;

      case STATE_ACTIVE:
        try
        {
          // XA sends the xid, then txnId. A local prepare sends txnId, then the xid as a UTF
          // string.
          if (isXATxn())
          {
            if (xid == null)
            {
              throw new EParameterIsNull("xid");
            }

            // JTA/TX extension:
            String adminSubject = connection.getAdminPrefix()
                                    + ".prepareGlobalTransaction";

            aMessage = new Message(adminSubject);
            aMessage.writeObject(xid);
            aMessage.writeInt(txnId);
          }
          else
          {
            String adminSubject = connection.getAdminPrefix()
                                    + ".prepareTransaction";

            aMessage = new Message(adminSubject);
            aMessage.writeInt(txnId);
            // For non-XA sessions the xid must be a String. Any other type fails here with
            // ClassCastException.
            aMessage.writeUTF((String)xid);
          }

          rep = request(aMessage);
          reply = rep.readShort();

          switch (reply)
          {
            case 0:
              // Only code 0 moves the session to STATE_PREPARED.
              txnState = STATE_PREPARED;
              break;

            case 2:
            case 4:
              // Codes 2 and 4 mean the broker no longer has the transaction, so the session resets
              // to STATE_NONE before throwing.
              txnState = STATE_NONE;
              throw new ETransactionRollbackByBroker("");

            case 3:
              // Code 3 throws with the session still in STATE_ACTIVE.
              throw new ETransactionFailure(125, errMsgPrepare);

            case 6:
              throw new ETransactionFailure(158,
                SessionConfig.ERRMSG_TXN_ACC_VIOL);

            case 12:
              if (xid == null)
              {
                throw new EXAThereIsNoXidException("null");
              }
              throw new EXAThereIsNoXidException(xid.toString());

            default:
              throw new ETransactionFailure(124, errMsg);

          } // switch

        } // try
        catch (ENoSubscribersFound e)
        {
          throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
        catch (EGeneralException e)
        {
          throw e;
        }
        catch (IOException e2)
        {
          throw new ETransactionFailure(124, errMsg);
        }

        break;

      case STATE_PREPARING:
      case STATE_PREPARED:
        throw new ETransactionAlreadyPrepared("");
    } // switch
    return true;
  }

  /**
   * Publishes an Envelope to a subscriber. If the subscriber cannot be found
   * then it is routed to the message broker's dead message queue.
   * 
   * @param envelope
   *                the Envelope to publish
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope to the message broker's dead message equeue.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the current
   *                     transaction.
   * @exception EParameterIsNull
   *                     if <code>envelope</code> is null.
   * @exception EEmptyEnvelope
   *                     if <code>envelope</code> contains a null
   *                     <code>IMessage</code>.
   * @exception ENotConnected
   *                     if the connection to the message broker has be
   *                     closed.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   */
  public void publish(Envelope envelope) throws EParameterIsNull,
    EEmptyEnvelope, ESubjectNotSet, ENetworkFailure, ESecurityPolicyViolation,
    ETransactionFailure, EGeneralException 
  {

    if (envelope == null)
    {
      throw new EParameterIsNull("envelope");
    }
    else if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    IMessage message = envelope.getMessage();

    if (message == null)
    {
      throw new EEmptyEnvelope();
    }

    if (!message.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    // The callee repeats the checks above. SYNC waits without limit for the broker's
    // acknowledgement, and the Publication is discarded.
    publish(envelope, SYNC, false);
  }

  /**
   * Publishes an Envelope to a subscriber. If the subscriber cannot be found
   * then it is routed to the message broker's dead message queue.
   * 
   * @param envelope
   *                the Envelope to publish
   * @param timeout
   *                the maximum wait (secs) for acknowledgement from the
   *                message broker. The specified timeout in seconds. The
   *                value of 0 means the method returns immediately. A
   *                positive value indicates the timeout period in seconds.
   * @param acknowledgement
   *                whether the Publication should be returned for the publish
   *                operation.
   * @return If <code>acknowledgement</code> then the Publication is returned
   *         for this publish operation. Otherwise a null is returned.
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope to the message broker's dead message equeue.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the current
   *                     transaction.
   * @exception EParameterIsNull
   *                     if <code>envelope</code> is null.
   * @exception EEmptyEnvelope
   *                     if <code>envelope</code> contains a null
   *                     <code>IMessage</code>.
   * @exception ENotConnected
   *                     if the connection to the message broker has be
   *                     closed.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   * @exception ETimeout
   *                     if the operation is not successfully completed within
   *                     the timeout defined by the caller.
   * @exception EGeneralException
   */
  public Publication publish(Envelope envelope, int timeout,
    boolean acknowledgement) throws EParameterIsNull, EEmptyEnvelope,
    ESubjectNotSet, ETimeout, ENetworkFailure, ESecurityPolicyViolation,
    ETransactionFailure, EGeneralException 
  {

    if (envelope == null)
    {
      throw new EParameterIsNull("envelope");
    }
    else if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    IMessage message = envelope.getMessage();

    if (message == null)
    {
      throw new EEmptyEnvelope();
    }

    if (!message.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    // The timestamp is set on the caller's envelope before cloning, so the original and the copy
    // carry the same time.
    long tmp = System.currentTimeMillis();
    envelope.setTimestamp(tmp);
    // prepareForSend, the transaction tag and the tracking id are applied to the clone, not to the
    // caller's envelope.
    Envelope sendCopy = (Envelope)envelope.clone();
    sendCopy.prepareForSend();

    return publishInternal(sendCopy, timeout, acknowledgement, false);
  }

  /**
   * Creates a Envelope from a given message and sends the Envelope to a
   * subscriber. The label associated with the message's subject is used to
   * publish the message.
   * 
   * @param message
   *                the IMessage to publish
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the current
   *                     transaction.
   * @exception EParameterIsNull
   *                     if <code>message</code> is null.
   * @exception ENotConnected
   *                     if the connection to the message broker has be
   *                     closed.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   */
  public void publish(IMessage message) throws EParameterIsNull,
    ESubjectNotSet, ENetworkFailure, ESecurityPolicyViolation,
    ETransactionFailure, EGeneralException 
  {

    if (message == null)
    {
      throw new EParameterIsNull(SessionConfig.PARAM_IS_NULL);
    }

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    if (!message.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    publish(message, SYNC, false);
  }

  /**
   * Creates a Envelope from a given message and sends the Envelope to a
   * subscriber. The label associated with the message's subject is used to
   * publish the message.
   * 
   * @param message
   *                the IMessage to publish
   * @param timeout
   *                the maximum wait (secs) for acknowledgement from the
   *                message broker. The specified timeout in seconds. The
   *                value of 0 means the method returns immediately. A
   *                positive value indicates the timeout period in seconds.
   * @param acknowledgement
   *                whether the Publication should be returned for the publish
   *                operation.
   * @return If <code>acknowledgement</code> then the Publication is returned
   *         for this publish operation. Otherwise a null is returned.
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while
   *                     attempting to send the Envelope to the
   *                     message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the
   *                     current transaction.
   * @exception EParameterIsNull
   *                     if <code>message</code> is null.
   * @exception ENotConnected
   *                     if the connection to the message broker has
   *                     be closed.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   * @exception EGeneralException
   */
  public Publication publish(IMessage message, int timeout,
    boolean acknowledgement) throws EParameterIsNull, ESubjectNotSet,
    ETimeout, ENetworkFailure, ESecurityPolicyViolation, ETransactionFailure,
    EGeneralException 
  {

    if (message == null)
    {
      throw new EParameterIsNull("message");
    }
    else if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    if (!message.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    /*
     * The message's subject has been set. Now get the Subject object from the
     * subject tree.
     */
    Subject subj = connection.getSubjectTree().getSubjectNode(
      message.getSubject());
    Envelope env = new Envelope(message, subj.getPublishLabel());

    // Prepare the Envelope for transmission.
    env.prepareForSend();
    
    return publishInternal(env, timeout, acknowledgement, false);
  }

  /**
   * Publishes an Envelope to a subscriber. If the subscriber cannot be found
   * then it is routed to the message broker's dead message queue.
   * 
   * @param envelope
   *                the Envelope to publish
   * @param timeout
   *                the maximum wait (secs) for acknowledgement from the
   *                message broker. The specified timeout in seconds. The
   *                value of 0 means the method returns immediately. A
   *                positive value indicates the timeout period in seconds.
   * @param acknowledgement
   *                whether the Publication should be returned for the publish
   *                operation.
   * @return If <code>acknowledgement</code> then the Publication is returned
   *         for this publish operation. Otherwise a null is returned.
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope to the message broker's dead message equeue.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the current
   *                     transaction.
   * @exception EParameterIsNull
   *                     if <code>envelope</code> is null.
   * @exception EEmptyEnvelope
   *                     if <code>envelope</code> contains a null
   *                     <code>IMessage</code>.
   * @exception ENotConnected
   *                     if the connection to the message broker has be
   *                     closed.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   * @exception ETimeout
   *                     if the operation is not successfully completed within
   *                     the timeout defined by the caller.
   * @exception EGeneralException
   */
  public Publication publishAsIs(Envelope envelope, int timeout,
    boolean acknowledgement) throws EParameterIsNull, EEmptyEnvelope,
    ESubjectNotSet, ETimeout, ENetworkFailure, ESecurityPolicyViolation,
    ETransactionFailure, EGeneralException 
  {
    if (envelope == null)
    {
      throw new EParameterIsNull("envelope");
    }
    else if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    IMessage message = envelope.getMessage();

    if (message == null)
    {
      throw new EEmptyEnvelope();
    }

    if (!message.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    long tmp = System.currentTimeMillis();
    envelope.setTimestamp(tmp);

    // Unlike publish, the caller's envelope itself is sent, with no clone and no prepareForSend.
    // It is therefore the object that receives the tracking id and txn id.
    return publishInternal(envelope, timeout, acknowledgement, false);
  }

  /**
   * Handle a publish operation.
   * 
   * @param envelope
   *                the Envelope to be sent to the message broker.
   * @param timeout
   *                the maximum wait (secs) for acknowledgement from the
   *                message broker. The specified timeout in seconds. The
   *                value of 0 means the method returns immediately. A
   *                positive value indicates the timeout period in seconds.
   * @param acknowledgement
   *                whether a Publication should be returned.
   * @param parentOnly
   *                whether to skip the transaction handling.
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope to the message broker's dead message equeue.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to acknowledge this Envelope in the current
   *                     transaction.
   * @exception EInterrupted
   *                     if process is interrupted.
   * @exception ENoSubscribersFound
   *                     if there are no subscribers found for this request.
   * @exception EGeneralException
   */
  public Publication publishInternal(Envelope envelope, int timeout,
    boolean acknowledgement, boolean parentOnly) throws EInterrupted, ETimeout,
    ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
    ETransactionFailure, EGeneralException 
  {

    // parentOnly is true for requests sent by sendRequest, including the admin requests made by
    // beginImplicitTransaction. Skipping this block keeps those requests out of the user
    // transaction, and stops beginImplicitTransaction from calling itself again through its own
    // request.
    if (!parentOnly)
    {
      // Determine the action to perform based on the transaction state.
      switch (txnState)
      {
        case STATE_NONE:
          break; // no-op

        case STATE_AUTO_BEGIN_PENDING:
          // Deferred begin: the broker transaction starts with this first publish, whose envelope
          // then carries the new id.
          beginImplicitTransaction();
          envelope.setTxnId(txnId);
          break;

        case STATE_ACTIVE:
          envelope.setTxnId(txnId);
          break;

        case STATE_PREPARING:
        case STATE_PREPARED:
          // A prepared transaction accepts no further publishes.
          throw new ETransactionAlreadyPrepared("");
      }
    }

    // Fire-and-forget: no tracking id, no Publication and no wait. The method returns null.
    if (timeout == ASYNC && !acknowledgement)
    {

      connection.sendEnvelope(envelope);
      return null;
    }
    else
    {
      long trackingId = connection.nextTrackingId();
      envelope.setTracking(trackingId);

      // The Publication is registered under its tracking id before sending, so the broker's
      // acknowledgement can be matched however fast it arrives. Each send failure below removes it
      // again.
      Publication aPub = new Publication(connection, 
    		  						envelope.getMessage().getSubject());

      // Register the Publication.
      connection.registerPublication(trackingId, aPub);

      // SYNC (-1) waits without limit. ASYNC (0) with an acknowledgement returns at once. Any
      // other value, other negatives included, is taken as seconds.
      switch (timeout)
      {
        case SYNC:
          try
          {
            connection.sendEnvelope(envelope);
          }
          catch (EGeneralException e)
          {
            connection.removePublication(trackingId);
            throw e;
          }

          // Blocks until the Publication completes, with no time limit.
          aPub.join();
          break;

        case ASYNC:
          try
          {
            connection.sendEnvelope(envelope);
          }
          catch (EGeneralException e)
          {
            connection.removePublication(trackingId);
            throw e;
          }
          // No wait, so the status check below sees whatever status the Publication has at this
          // moment.
          break;

        // default is a timeout in seconds:
        default:

          // Send with the timeout in milliseconds, then join this
          // Publication for the remaining time.
          long timeoutMillis = (timeout * 1000L);
          // 1000L keeps the product in long. In int arithmetic, 3,000,000 seconds would give
          // 3,000,000,000, past 2,147,483,647. Example: a timeout of 5 gives 5000 ms and an expiry
          // of now + 5000.
          long expiry = System.currentTimeMillis() + timeoutMillis;

          try
          {
            connection.sendEnvelopeTimed(envelope, timeoutMillis);
          }
          catch (EGeneralException e)
          {
            connection.removePublication(trackingId);
            throw e;
          }
          // The join only gets what the send left over. If sendEnvelopeTimed used 1200 ms of 5000,
          // joinMillis receives 3800.
          aPub.joinMillis(expiry - System.currentTimeMillis());
          break;
      }

      // Status -3 is raised as EIntegrityCompromised whether or not a Publication was requested.
      if (aPub.getStatus() == -3)
      {
        throw new EIntegrityCompromised();
      }

      // If a Publication wasn't requested then return null.
      return (acknowledgement) ? aPub : null;
    }
  }

  /**
   * Replies to a service requester with an Envelope. This service is invoked by
   * a MessageHandler in response to retrieving an Envelope describing a
   * service request. The appropriate tracking ID is set in the Envelope.
   * 
   * @param envelope
   *                the reply Envelope
   * @param request
   *                the envelope describing the service request.
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope to the message broker's dead message equeue.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the current
   *                     transaction.
   * @exception ENotConnected
   *                     if a there is no connection.
   * @exception EEmptyEnvelope
   *                     if <code>envelope</code> does not contain an IMessage.
   * @exception EGeneralException
   */
  public void reply(Envelope envelope, Envelope request)
    throws EEmptyEnvelope, EEnvelopeIsNotRequest, ENetworkFailure,
    ESecurityPolicyViolation, ETransactionFailure, EGeneralException  
  {

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    if (envelope.getMessage() == null)
    {
      throw new EEmptyEnvelope();
    }

    long tmp = System.currentTimeMillis();

    Envelope sendCopyEnv = null;
    Label lNew = null;

    envelope.setTimestamp(tmp);
    // The timestamp goes on the caller's envelope before cloning. The clone is what gets sent.
    sendCopyEnv = (Envelope)envelope.clone();

    // if the user sets his own Labels,
    // ensure we are not using the same ref
    // or sending it across the wire...
    if (envelope.getLabel() != null)
    {
      lNew = (Label)envelope.getLabel().clone();
      sendCopyEnv.setLabel(lNew);
    }

    // SYNC: waits for the broker's acknowledgement and discards the Publication.
    publishReply(sendCopyEnv, request, SYNC, false);
  }

  /**
   * Replies to a service requester with an Envelope. This service is invoked by
   * a MessageHandler in response to retrieving an Envelope describing a
   * service request. The appropriate tracking ID is set in the Envelope.
   * 
   * @param envelope
   *                the reply Envelope
   * @param request
   *                the envelope describing the service request.
   * @param ack
   *                whether a Publication should be returned.
   * @return If <code>ack</code> then the Publication is returned
   *         for this publish operation. Otherwise a null is returned.
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope to the message broker's dead message equeue.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the current
   *                     transaction.
   * @exception ENotConnected
   *                     if a there is no connection.
   * @exception EEnvelopeIsNotRequest
   *                     if <code>request</code> does not describe a service
   *                     request.
   * @exception EEmptyEnvelope
   * @exception EGeneralException
   */
  public Publication reply(Envelope envelope, Envelope request, boolean ack)
    throws EEmptyEnvelope, EEnvelopeIsNotRequest, ENetworkFailure,
    ESecurityPolicyViolation, ETransactionFailure, EGeneralException  
  {

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    // Only envelopes that describe a service request can be answered.
    if (!request.isRequest())
    {
      throw new EEnvelopeIsNotRequest();
    }

    long tmp = System.currentTimeMillis();

    // Copy the Envelope and its Label.
    Envelope sendCopyEnv = null;
    Label lNew = null;

    envelope.setTimestamp(tmp);
    sendCopyEnv = (Envelope)envelope.clone();

    // if the user sets his own Labels,
    // ensure we are not using the same ref
    // or sending it across the wire...
    if (envelope.getLabel() != null)
    {
      lNew = (Label)envelope.getLabel().clone();
      sendCopyEnv.setLabel(lNew);
    }

    // ASYNC: without ack the reply is fire-and-forget and null is returned. With ack, the
    // Publication comes back without waiting for the broker.
    return publishReply(sendCopyEnv, request, ASYNC, ack);
  }

  /**
   * Replies to a service requester with a IMessage. This service is invoked by
   * a MessageHandler in response to retrieving an Envelope describing a
   * service request. The label is copied from the service request. The
   * appropriate tracking ID is set in the Envelope.
   * 
   * @param responseMessage
   *                the reply Message
   * @param request
   *         the envelope describing the service request.
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope to the message broker's dead message equeue.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the current
   *                     transaction.
   * @exception EParameterIsNull
   *                     if <code>responseMessage</code> is null.
   * @exception ENotConnected
   *                     if a there is no connection.
   * @exception EEnvelopeIsNotRequest
   *                     if <code>request</code> does not describe a service
   *                     request.
   * @exception EGeneralException
   */
  public void reply(IMessage responseMessage, Envelope request)
    throws EParameterIsNull, EEnvelopeIsNotRequest, ENetworkFailure,
    ESecurityPolicyViolation, ETransactionFailure, EGeneralException
  {

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    // The request type is checked before the null message, so a non-request envelope fails first
    // even when responseMessage is null.
    if (!request.isRequest())
    {
      throw new EEnvelopeIsNotRequest();
    }
    else if (responseMessage == null)
    {
      throw new EParameterIsNull("reply.responseMessage");
    }

    // The reply is sent under a copy of the request's label, not the request's label object
    // itself.
    Label lNew = (Label)request.getLabel().clone();

    // Copy the Envelope and its Label.

    Envelope ret = new Envelope(responseMessage, lNew);

    publishReply(ret, request, SYNC, false);
  }

  /**
   * Replies to a service requester with a IMessage. This service is invoked by
   * a MessageHandler in response to retrieving an Envelope describing a
   * service request. The label is copied from the service request. The
   * appropriate tracking ID is set in the Envelope.
   * 
   * @param m
   *                the reply Message
   * @param request
   *                the envelope describing the service request.
   * @param ack
   *                whether the Publation may be returned.
   * @return the Publication for this operation.
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope to the message broker's dead message equeue.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the current
   *                     transaction.
   * @exception ENotConnected
   *                     if a there is no connection.
   * @exception EGeneralException
   */
  public Publication reply(IMessage m, Envelope request, boolean ack)
    throws EEnvelopeIsNotRequest, ENetworkFailure, ESecurityPolicyViolation,
    ETransactionFailure, EGeneralException 
  {
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    // Same label copy as the two-argument form. Here the request is not checked with isRequest.
    Label lNew = (Label)request.getLabel().clone();

    // Copy the Envelope and its Label.

    Envelope ret = new Envelope(m, lNew);

    return publishReply(ret, request, ASYNC, ack);
  }

  /**
   * Replies to a service requester with an Envelope. The appropriate
   * tracking ID is set in the Envelope.
   * 
   * @param envelope
   *                the reply Envelope
   * @param request
   *                the envelope describing the service request.
   * @param timeout
   *                the maximum wait (secs) for acknowledgement from the
   *                message broker. The specified timeout in seconds. The
   *                value of 0 means the method returns immediately. A
   *                positive value indicates the timeout period in seconds.
   * @param ack
   *                whether a Publication should be returned.
   * @return the Publication for this operation.
   * @exception ENetworkFailure
   *                     if a network exception occurred while publishing the
   *                     Envelope to the message broker's dead message equeue.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     send the Envelope to the message broker.
   * @exception ETransactionFailure
   *                     if unable to publish this Envelope in the current
   *                     transaction.
   * @exception EInterrupted
   *                     if process is interrupted.
   * @exception ETimeout
   *                     if the operation is not successfully completed within
   *                     the timeout defined by the caller.
   * @exception EGeneralException
   */
  private Publication publishReply(Envelope envelope, Envelope request,
    int timeout, boolean ack) throws EEnvelopeIsNotRequest, ETimeout,
    EInterrupted, ENetworkFailure, ESecurityPolicyViolation,
    ETransactionFailure, EGeneralException 
  {

    // Prepared first, then marked as a reply to request. Unlike request traffic, it is published
    // with parentOnly false, so the reply joins the session's current transaction.
    envelope.prepareForSend();
    envelope.setReply(request);

    // Send the Envelope in the context of the current transaction.

    return publishInternal(envelope, timeout, ack, false);
  }

  // ///////////////////////////////////////////////////////
  //
  // Request Begin Interface:
  // ///////////////////////////////////////////////////////
  //
  /**
   * Creates a RequestJob that initializes the service request. The reply
   * subject is obtained from Label instance's <code>replySubject</code>
   * property. The reply predicates are obtained from the Label instance's
   * <code>predicate</code> property.
   * 
   * @param envelope
   *                the Envelope describing the request
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception ENotConnected
   *                     if the the connection is not connected to the broker.
   * @exception EEmptyEnvelope
   *                     if the <code>envelope</code> does not contain an
   *                     IMessage.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the envelope's message
   * @return Message the reply Message
   * @exception EGeneralException
   */
  public Message request(Envelope envelope) throws EEmptyEnvelope,
    ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
    ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException 
  {

    IMessage m;
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    m = envelope.getMessage();
    if (m == null)
    {
      throw new EEmptyEnvelope();
    }

    if (!m.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }
    // SYNC here means no time limit on the reply.
    return request(envelope, SYNC);
  }

  /**
   * Creates a RequestJob that initializes the service request. The reply
   * subject is obtained from Label's <code>replySubject</code> property. The
   * reply predicates are obtained from the Label's <code>predicate</code>
   * property.
   * 
   * @param envelope
   *                the Envelope describing the request
   * @param timeout
   *                the maximum wait (secs) for the reply. -1 and 0 wait
   *                without bound; a positive value indicates the timeout
   *                period in seconds.
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ETimeout
   *                     if the operation is not successfully completed within
   *                     the timeout defined by the caller.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception EEmptyEnvelope
   *                     if the <code>envelope</code> does not contain an
   *                     IMessage.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the envelope's message
   * @return Message the reply Message
   * @exception EGeneralException
   */
  public Message request(Envelope envelope, int timeout)
    throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ETimeout,
    ENetworkFailure, ESecurityPolicyViolation, EMessageTypeMismatch,
    EGeneralException 
  {

    IMessage m;

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    m = envelope.getMessage();
    if (m == null)
    {
      throw new EEmptyEnvelope();
    }

    if (!m.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    if (SessionConfig.DEBUG)
    {
      System.out.println("request: " + envelope.toString());
    }

    // Do it.
    long tmp = System.currentTimeMillis();
    envelope.setTimestamp(tmp);

    // The caller's envelope only gets the timestamp. The clone receives the request id, the reply
    // address and the label copy in sendRequest.
    Envelope env = (Envelope)envelope.clone();
    // The reply's message must be a Message. Any other IMessage type fails here with
    // ClassCastException.
    Message rep = (Message)sendRequest(env, timeout);

    return rep;

  }

  /**
   * Creates an RequestJob for the service request. The message's subject is
   * used as the request subject. The label associated with the message's
   * subject is used as the default label for the request.
   * 
   * @param message
   *                the IMessage whose subject is the request subject and
   *                whose contents describe the request.
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception EMessageTypeMismatch
   *                     if message types differ.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   * @return Message the reply Message
   * @exception EGeneralException
   */
  public Message request(IMessage message) throws ESubjectNotSet,
    ENoSubscribersFound, ENetworkFailure, ESecurityPolicyViolation,
    EMessageTypeMismatch, EGeneralException 
  {
    IMessage m;
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    m = message;
    // A null message throws NullPointerException here, after the connection check.
    if (!m.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    return request(message, SYNC);

  }

  /**
   * Creates an RequestJob for the service request. The message's subject is
   * used as the request subject. The label associated with the message's
   * subject is used as the default label for the request.
   * 
   * @param message
   *                the IMessage whose subject is the request subject and
   *                whose contents describe the request.
   * @param timeout
   *                the maximum wait (secs) for the reply. -1 and 0 wait
   *                without bound; a positive value indicates the timeout
   *                period in seconds.
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ETimeout
   *                     if the operation is not successfully completed within
   *                     the timeout defined by the caller.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception EMessageTypeMismatch
   *                     if message types differ.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   * @return Message the reply Message
   * @exception EGeneralException
   */
  public Message request(IMessage message, int timeout)
    throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
    ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException 
  {
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    if (!message.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    /*
     * The message's subject has been set. Now get the Subject from the
     * subject tree.
     */

    Subject subj = connection.getSubjectTree().getSubjectNode(
      message.getSubject());

    // sendRequest sets the reply priority on a copy of this label, not on the label the subject
    // node returned.
    Envelope env = new Envelope(message, subj.getPublishLabel());

    IMessage rep = (IMessage)sendRequest(env, timeout);

    return (Message)rep;
  }

  /**
   * Creates an RequestJob for the administrative service request. The message's
   * subject is used as the request subject. A copy of the label associated
   * with the message's subject is used for the request, with the priority
   * raised to the admin priority.
   * 
   * @param message
   *                the IMessage whose subject is the request subject and
   *                whose contents describe the request.
   * @param timeout
   *                the maximum wait (secs) for the reply. -1 and 0 wait
   *                without bound; a positive value indicates the timeout
   *                period in seconds.
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ETimeout
   *                     if the operation is not successfully completed within
   *                     the timeout defined by the caller.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception EMessageTypeMismatch
   *                     if message types differ.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   * @return Message the reply Message
   * @exception EGeneralException
   */
  public Message requestAdmin(IMessage message, int timeout)
    throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
    ESecurityPolicyViolation, EMessageTypeMismatch, EGeneralException 
  {
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    if (!message.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    /*
     * The message's subject has been set. Now get the Subject from the
     * subject tree.
     */

    Subject subj = connection.getSubjectTree().getSubjectNode(
      message.getSubject());
    // The priority below is set on this copy, not on the label the subject node returned.
    Label lbl = (Label)subj.getPublishLabel().clone();
    Envelope env = new Envelope(message, lbl);
    // Admin requests use priority 12 on the request itself. sendRequest still sets the reply
    // priority separately.
    env.getLabel().setPriority((byte)12);

    IMessage rep = (IMessage)sendRequest(env, timeout);

    return (Message)rep;

  }

  /**
   * Creates a RequestJob that initializes the service request. The reply
   * subject is obtained from Label's <code>replySubject</code> property. The
   * reply predicates are obtained from the Label's <code>predicate</code>
   * property.
   * 
   * @param envelope
   *                the Envelope describing the request
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception EEmptyEnvelope
   *                     if the <code>envelope</code> does not contain an
   *                     IMessage.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the envelope's message
   * @return Envelope the reply Envelope.
   * @exception EGeneralException
   */
  public Envelope requestEnvelope(Envelope envelope)
    throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound,
    ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
  {
    IMessage m;
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    m = envelope.getMessage();
    if (m == null)
    {
      throw new EEmptyEnvelope();
    }

    if (!m.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    return requestEnvelope(envelope, SYNC);
  }

  /**
   * Creates a RequestJob that initializes the service request. The reply
   * subject is obtained from Label's <code>replySubject</code> property. The
   * reply predicates are obtained from the Label's <code>predicate</code>
   * property.
   * 
   * @param envelope
   *                the Envelope describing the request
   * @param timeout
   *                the maximum wait (secs) for the reply. -1 and 0 wait
   *                without bound; a positive value indicates the timeout
   *                period in seconds.
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception EEmptyEnvelope
   *                     if the <code>envelope</code> does not contain an
   *                     IMessage.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the envelope's message
   * @exception ETimeout
   *                     if the operation is not successfully completed within
   *                     the timeout defined by the caller.
   * @return Envelope the reply Envelope.
   * @exception EGeneralException
   */
  public Envelope requestEnvelope(Envelope envelope, int timeout)
    throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ETimeout,
    ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
  {
    IMessage m;

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    m = envelope.getMessage();
    if (m == null)
    {
      throw new EEmptyEnvelope();
    }

    if (!m.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    if (SessionConfig.DEBUG)
    {
      System.out.println("request: " + envelope.toString());
    }

    // Do it.
    long tmp = System.currentTimeMillis();
    envelope.setTimestamp(tmp);

    Envelope env = (Envelope)envelope.clone();

    Envelope rep = new Envelope(sendRequest(env, timeout));

    return rep;

  }

  /**
   * Creates an RequestJob for the service request. The message's subject is
   * used as the request subject. The label associated with the message's
   * subject is used as the default label for the request.
   * 
   * @param message
   *                the IMessage whose subject is the request subject and
   *                whose contents describe the request.
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   * @return Envelope the reply Envelope.
   * @exception EGeneralException
   */
  public Envelope requestEnvelope(IMessage message)
    throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException 
  {
    IMessage m;

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    // Ensure the message has a subject.
    m = message;

    if (!m.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    return requestEnvelope(message, SYNC);
  }

  /**
   * Creates an RequestJob for the service request. The message's subject is
   * used as the request subject. The label associated with the message's
   * subject is used as the default label for the request.
   * 
   * @param message
   *                the IMessage whose subject is the request subject and
   *                whose contents describe the request.
   * @param timeout
   *                the maximum wait (secs) for the reply. -1 and 0 wait
   *                without bound; a positive value indicates the timeout
   *                period in seconds.
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ETimeout
   *                     if the operation is not successfully completed within
   *                     the timeout defined by the caller.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception ESubjectNotSet
   *                     if the subject is not set in the message
   * @return Envelope the reply Envelope.
   * @exception EGeneralException
   */
  public Envelope requestEnvelope(IMessage message, int timeout)
    throws ESubjectNotSet, ENoSubscribersFound, ETimeout, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException 
  {

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    if (!message.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    /*
     * The message's subject has been set. Now get the Subject from the
     * subject tree.
     */
    Subject subj = connection.getSubjectTree().getSubjectNode(
      message.getSubject());

    Envelope env = new Envelope(message, subj.getPublishLabel());

    Envelope rep = new Envelope(sendRequest(env, timeout));

    return rep;
  }

  /**
   * Sends a request to the message broker and returns the reply from message
   * broker.
   * 
   * @param envelope
   *                the request Envelope
   * @param timeout
   *                the time (in seconds) to wait. -1 and 0 wait without
   *                bound.
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ETimeout
   *                     if the timeout expires without a reply.
   * @exception EInterrupted
   *                     if the current thread was interrupted while waiting
   *                     for the service reply.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @return IMessage the message contained in the reply Envelope
   * @exception EGeneralException
   */
  private IMessage sendRequest(Envelope envelope, int timeout)
    throws ETimeout, EInterrupted, ENoSubscribersFound, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException 
  {

    // Every request path ends here. The envelope is prepared, correlated and sent outside the
    // session's transaction.
    envelope.prepareForSend();

    // Create the reply context.
    ReplyJob r = new ReplyJob();

    // Register this RequestJob with the parent connection and obtain
    // the appropriate tracking ID that will be used to correlate the
    // reply Envelope with this RequestJob.
    long id = connection.registerReply(r);
    // The reply job is registered before sending, so a reply that arrives at once can still be
    // matched by id. The id and this client's reply address go into the request.
    envelope.setRequest(id, connection.getClientAddr(), connection
      .getClientAddrSubject());

    // Copy the Envelope's label and set the reply priority.

    Label copyLabel = (Label)envelope.getLabel().clone();
    // The reply priority is set on a fresh copy, so the label the envelope arrived with is left
    // unchanged.
    copyLabel.setReplyPriority((byte)10);
    envelope.setLabel(copyLabel);

    // SYNC (-1) and ASYNC (0) both mean an unbounded wait for the reply. Only other values count
    // as seconds.
    boolean boundedWait = (timeout == SYNC || timeout == ASYNC) ? false : true;

    long expiry = 0;
    if (boundedWait)
    {
      // Despite its name, expiry holds the start time, taken before sending.
      expiry = System.currentTimeMillis();
    }

    // Send the Envelope.
    publishInternal(envelope, timeout, false, true);

    // publishInternal received the same timeout, so for a bounded wait the broker's
    // acknowledgement is awaited first and uses up part of the budget.
    if (boundedWait)
    {
      // Remaining budget: a timeout of 10 with 2500 ms spent on the send gives 10000 - 2500 = 7500
      // ms for the reply.
      long window = ((timeout * 1000L) - (System.currentTimeMillis() - expiry));
      // The send used the whole budget, so this fails without waiting for the reply.
      if (window <= 0)
      {
        throw new ETimeout(SessionConfig.REQ_TIMEOUT);
      }

      r.joinMillis(window);
    }
    else
    {
      // Wait...
      r.join();
    }

    Envelope reply = r.getReply();
    return reply.getMessage();
  }

  // ///////////////////////////////////////////////////////
  //
  // JTA/TX Extension Begin Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  public void resumeGlobalTransaction(Object xid)
    throws EUnusableConnection, ETransactionFailure, 
    EXAThereIsNoXidException, EGeneralException 
  {
    if (xid == null)
    {
      throw new EParameterIsNull("xid");
    }

    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    Message aMessage, rep;
    short reply;

    try
    {
      String adminSubject = connection.getAdminPrefix()
                              + ".resumeGlobalTransaction";

      aMessage = new Message(adminSubject);
      aMessage.writeObject(xid);
      aMessage.writeInt(txnId);

      // Submit the request for the resume service. The
      // reply Message is one of the following:
      // code reply
      // 0 success
      // 12 xid not recognized

      rep = request(aMessage);
      reply = rep.readShort();

      switch (reply)
      {
        case 0:
          // Marks the session active under the txnId it already held. No txnState precondition is
          // checked before the request.
          txnState = STATE_ACTIVE;
          break;

        case 2:
          throw new ETransactionFailure(126, "txn(" + txnId
            + ") not found in broker.");

        case 3:
          throw new ETransactionFailure(126, "txn(" + txnId
            + ") sequence error in broker.");

        case 12:
          throw new EXAThereIsNoXidException(xid.toString());

        default:
          throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
      } // switch

    } // try
    catch (ENoSubscribersFound e)
    {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch (IOException e2)
    {
      throw new ETransactionFailure(126, prAccessor
        .getString("INVALID_END_TXN_REPLY"));
    }

  }

  // ///////////////////////////////////////////////////////
  //
  // Public Transaction Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  /**
   * Rolls back the current implicit transaction.
   * 
   * @exception ENotInTransaction
   *              if there is no transaction currently in progress. beginWork
   *              MUST be called before rollback can be called.
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   * @exception EUnknownTransaction
   *              if the session could not be resolved by the broker.
   * @exception ETransactionFailure
   *              if unable to roll back the implicit transaction.
   * @exception ENetworkFailure
   *               if a network exception occurred while rolling back the
   *              transaction.
   * @exception ESecurityPolicyViolation
   *              if a security exception occurred while attempting to access
   *              a system managed destination.
   * @exception EGeneralException
   */
  public void rollbackWork() throws ENotInTransaction, EUnusableConnection,
    EUnknownTransaction, ETransactionFailure, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException 
  {

    // Defaults to not reopening a transaction after the rollback.
    rollbackWork(false);
  }

  /**
   * Rolls back the current implicit transaction.
   * 
   * @exception ENotInTransaction
   *              if there is no transaction currently in progress. beginWork
   *              MUST be called before rollback can be called.
   * @exception EUnusableConnection
   *              if the client connection to the message broker is unusable.
   * @exception EUnknownTransaction
   *              if the session could not be resolved by the broker.
   * @exception ETransactionFailure
   *              if unable to roll back the implicit transaction.
   * @exception ENetworkFailure
   *               if a network exception occurred while rolling back the
   *              transaction.
   * @exception ESecurityPolicyViolation
   *              if a security exception occurred while attempting to access
   *              a system managed destination.
   * @exception EGeneralException
   */
  public void rollbackWork(boolean returnTxnId) throws ENotInTransaction,
    EUnusableConnection, EUnknownTransaction, ETransactionFailure,
    ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
  {

    // No xid: an XA session fails with EParameterIsNull once the broker would be asked.
    rollbackWork(returnTxnId, null);
  }

  /**
   * JTA/TX extension: rolls back the current implicit transaction.
   * 
   */
  public void rollbackWork(boolean returnTxnId, Object xid)
    throws ENotInTransaction, EUnusableConnection, EUnknownTransaction,
    ETransactionFailure, ENetworkFailure, ESecurityPolicyViolation,
    EGeneralException 
  {

    // As in commitWork, only STATE_ACTIVE and STATE_PREPARED contact the broker. Every path that
    // returns normally cancels the solicitations and drops the pending acks without sending them.
    boolean returnNewTxnId = false;
    int newTxnId = 0;
    Message aMessage, rep;
    String errMsg = prAccessor.getString("STR131");
    short reply;

    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    switch (txnState)
    {
      case STATE_NONE:
        throw new ENotInTransaction(prAccessor.getString("STR132"));

      // Unlike commitWork, this case breaks instead of falling through. Both reach the same
      // cleanup below.
      case STATE_AUTO_BEGIN_PENDING:
        txnState = STATE_NONE; // no-op

        break;

      case STATE_PREPARING:
        txnState = STATE_NONE;
        break;

      case STATE_ACTIVE:
      case STATE_PREPARED:
        /*
         * Ask the broker to abort the transaction.
         */
        try
        {
          if (isXATxn())
          {
            if (xid == null)
            {
              throw new EParameterIsNull("xid");
            }

            // JTA/TX extension:
            String adminSubject = connection.getAdminPrefix()
                                    + ".abortGlobalTransaction";

            aMessage = new Message(adminSubject);
            aMessage.writeObject(xid);
          }
          else
          {
            String adminSubject = connection.getAdminPrefix()
                                    + ".abortTransaction";

            // The XA abort sends the xid before the txn id. The local abort sends only the txn id
            // and the flag.
            aMessage = new Message(adminSubject);
          }
          // ensure txn is explicitly set
          aMessage.writeInt(txnId);
          // Tells the broker whether to return a new transaction id after the abort.
          if (returnTxnId)
          {
            aMessage.writeBoolean(true);
          }
          else
          {
            aMessage.writeBoolean(false);
          }

          rep = request(aMessage);

          reply = rep.readShort();

          switch (reply)
          {
            case 0:
              break; // fall thru...

            // Code 2 on a prepared transaction resets to STATE_NONE and throws
            // EUnknownTransaction. From STATE_ACTIVE it counts as a completed abort.
            case 2:
              if (txnState == STATE_PREPARED)
              {
                txnState = STATE_NONE;
                throw new EUnknownTransaction("");
              }
              break;

            case 3:
              // Code 3 throws with the state unchanged and nothing cleaned up.
              throw new ETransactionFailure(125, prAccessor
                .getString("STR132"));

            case 6:
              throw new ETransactionFailure(158,
                SessionConfig.ERRMSG_TXN_ACC_VIOL);

            case 11:
              // JTA/TX extension:
              if (xid == null)
              {
                throw new EXADuplicateXidException("null");
              }
              throw new EXADuplicateXidException(xid.toString());

            case 12:
              if (xid == null)
              {
                throw new EXAThereIsNoXidException("null");
              }
              throw new EXAThereIsNoXidException(xid.toString());

            default:
              throw new ETransactionFailure(124, errMsg);

          } // switch

          txnState = STATE_NONE;

          if (returnTxnId)
          {
            // The new id follows the code only when the flag was sent as true.
            newTxnId = rep.readInt();
            returnNewTxnId = true;
          }
        } // try
        catch (ENoSubscribersFound e)
        {
          throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
        }
        catch (EGeneralException e)
        {
          throw e;
        }
        catch (IOException e2)
        {
          throw new ETransactionFailure(124, errMsg);
        }
    } // switch statement

    // Cancel the solicitations for this transaction.
    for (int i = 0; i < solicitations.size(); i++)
    {
      ((Solicitation)solicitations.elementAt(i)).cancel();
    }

    // Clear the solicitations and the pending ack list
    solicitations.removeAllElements();
    // Dropped without sending their acks, unlike commit, which sends every one.
    synchronized (pendingAcks)
    {
      pendingAcks.m_count = 0; // clear only
    }

    // Same effect as restoreTransactionState: the session reopens in STATE_ACTIVE under the id the
    // broker returned.
    if (returnNewTxnId)
    {
      txnId = newTxnId;
      txnState = STATE_ACTIVE;
    }

    return;
  }

  /**
   * Resume the transaction state by setting txnId from the tx returned one
   */
  private void restoreTransactionState(int newTxnId)
  {
    // Resume transaction if asked
    txnId = newTxnId;
    // No broker call is made. The next publish or acknowledge uses newTxnId directly.
    txnState = STATE_ACTIVE;
  }

  /**
   * Registers a solicitation with the Session. The listener is added to the
   * connection's message handlers. In the case of transacted solicitations,
   * the Session cancels the solicitations in case of a rollback.
   * 
   * @param envelope
   *                the envelope to solict replies for
   * @param listener
   *                the delivery interface
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception ETransactionFailure
   *                     if unable to acknowledge this Envelope in the current
   *                     transaction.
   * @exception EGeneralException
   * @exception EEmptyEnvelope
   * @exception ESubjectNotSet
   */
  public Solicitation solicit(Envelope envelope, MessageHandler listener)
    throws EEmptyEnvelope, ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
    ESecurityPolicyViolation, ETransactionFailure, EGeneralException  
  {

    Solicitation sol;
    IMessage m;
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    m = envelope.getMessage();
    if (m == null)
    {
      throw new EEmptyEnvelope();
    }
    if (!m.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    long tmp = System.currentTimeMillis();
    // Make a clone.
    envelope.setTimestamp(tmp);
    // The caller's envelope only gets the timestamp. The clone is prepared and becomes the
    // request.
    Envelope copy = (Envelope)envelope.clone();
    copy.prepareForSend();

    // SYNC waits for the broker's acknowledgement of the request, not for any reply.
    sol = solicitInternal(copy, listener, SYNC);
    return sol;

  }

  /**
   * Registers a solicitation with the Session. The listener is added to the
   * connection's message handlers. In the case of transacted solicitations,
   * the Session cancels the solicitations in case of a rollback.
   * 
   * @param request
   *                the message to solict replies for
   * @param listener
   *                the delivery interface
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception ETransactionFailure
   *                     if unable to acknowledge this Envelope in the current
   *                     transaction.
   * @exception ESubjectNotSet
   * @exception EGeneralException
   */
  public Solicitation solicit(IMessage request, MessageHandler listener)
    throws ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
    ESecurityPolicyViolation, ETransactionFailure, EGeneralException 
  {
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }
    if (!request.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }
    // createEnvelope uses the subject node's publish label for the request.
    return solicitInternal(createEnvelope(request), listener, SYNC);
  }

  /**
   * Registers a solicitation with the Session.
   * 
   * @param request
   *                the envelope to solict replies for
   * @param listener
   *                the delivery interface
   * @param timeout
   *               The timeout (in seconds) for this request.
   * @exception ENoSubscribersFound
   *                     if no subscribers were found when a destination does
   *                     another message broker.
   * @exception ENetworkFailure
   *                     if a network exception occurred while submitting the
   *                     service request.
   * @exception ESecurityPolicyViolation
   *                     if a security exception occurred while attempting to
   *                     submit the service request.
   * @exception ETransactionFailure
   *                     if unable to acknowledge this Envelope in the current
   *                     transaction.
   * @exception EGeneralException
   * @exception EEmptyEnvelope
   * @exception ESubjectNotSet
   */
  protected Solicitation solicitInternal(Envelope request,
    MessageHandler listener, int timeout) throws EEmptyEnvelope,
    ESubjectNotSet, ENoSubscribersFound, ENetworkFailure,
    ESecurityPolicyViolation, ETransactionFailure, EGeneralException  
  {

    IMessage m;

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    m = request.getMessage();
    if (m == null)
    {
      throw new EEmptyEnvelope();
    }
    if (!m.isSubjectSet())
    {
      throw new ESubjectNotSet();
    }

    // Determine the action to perform based on the transaction state.
    switch (txnState)
    {
      // STATE_ACTIVE needs no action here. publishInternal below tags the request with txnId.
      case STATE_NONE:
        break; // no-op

      case STATE_AUTO_BEGIN_PENDING:
        // Starts the broker transaction now, so the check further down sees STATE_ACTIVE and
        // records the solicitation.
        beginImplicitTransaction();
        break;

      case STATE_PREPARING:
      case STATE_PREPARED:
        throw new ETransactionAlreadyPrepared("");
    }

    // Ensure the listener is in the active handlers list
    connection.addMessageHandler(listener);

    /*
     * Create the Solicitation with the reference to the listener.
     */
    Solicitation sol = connection.createSolicitation(request, listener);

    // assign a tracking ID and turn it into a request
    long trackingId = sol.getTracking();
    // The request carries the solicitation's tracking id and this client's reply address.
    request.setRequest(trackingId, connection.getClientAddr(), connection
      .getClientAddrSubject());

    /*
     * If a transaction is in progress then add the Solicitation to the
     * list.
     */
    if (txnState == STATE_ACTIVE)
    {
      // Only transacted solicitations are recorded. rollbackWork cancels them, while commit only
      // removes them from the list.
      solicitations.addElement(sol);
    }

    // Submit the request Envelope; cancel the Solicitation on failure.
    try
    {
      // parentOnly is false, so the request is published inside the current transaction.
      publishInternal(request, timeout, false, false);
    }
    catch (EGeneralException e)
    {
      // A failed send cancels the solicitation. The listener stays registered with the connection.
      sol.cancel();
      throw e;
    }

    // Return the Solicitation.
    return sol;
  }

  /** Internal utility method to do implicit transaction. */
  private void beginImplicitTransaction() throws ENetworkFailure,
    ESecurityPolicyViolation, ETransactionFailure, EGeneralException 
  {
    // Goes through request, whose publish uses parentOnly true. This admin request is therefore
    // outside any transaction and cannot lead back here.
    try
    {
      String adminSubject = connection.getAdminPrefix() + ".beginTransaction";

      Message aMessage = new Message(adminSubject);

      // Submit the request for the beginTransaction service. The
      // reply contains the next transaction.

      Message rep = request(aMessage);
      // Got the new transaction ID. Update the session structure.
      txnId = rep.readInt();

      // Moves to STATE_ACTIVE only after the id was read, so an IOException leaves the state as it
      // was.
      txnState = STATE_ACTIVE;

    }
    catch (ENoSubscribersFound e)
    {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch (EGeneralException e)
    {
      throw e;
    }
    catch (IOException e2)
    {
      throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
    }
    return;
  }

  /**
   * Submits a subscription and returns immediately. The subject's delivery
   * label is used for the subscription.
   * 
   * @param subjectExp
   *          a valid IDN subject expression
   * @return Subscription the subscription
   * @exception EInvalidSubjectSyntax
   *                     if <code>subjectExp</code> is null or empty.
   */
  public Subscription submitSubscription(String subjectExp)
    throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,
    EGeneralException  
  {
    // Ensure the fully qualified subject name is not empty.
    if (subjectExp == null || subjectExp.equals(""))
    {
      throw new EInvalidSubjectSyntax(prAccessor.getString("STR128"));
    }

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    Subject subj = connection.getSubjectTree().getSubjectNode(subjectExp);

    // Uses the subject node's delivery label.
    return subscribeInternal(subjectExp, subj.getDeliveryLabel());
  }

  /**
   * Submits a subscription and returns immediately.
   * 
   * @param subjectExp
   *          a valid IDN subject expression
   * @param delivery
   *          delivery label for the subscription
   * @return Subscription the subscription
   * @exception EInvalidSubjectSyntax
   *                     if <code>subjectExp</code> is null or empty.
   */
  public Subscription submitSubscription(String subjectExp, Label delivery)
    throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,
    EGeneralException  
  {
    // Ensure the fully qualified subject name is not empty.
    if (subjectExp == null || subjectExp.equals(""))
    {
      throw new EInvalidSubjectSyntax(prAccessor.getString("STR128"));
    }
    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    return subscribeInternal(subjectExp, delivery);

  }

  /**
   * Submits a subscription and returns immediately.
   * 
   * @param subjectExp
   *          a valid IDN subject expression
   * @param delivery
   *           delivery label for the subscription
   * @param timeout
   *           The expiration set on the delivery label.
   * @return Subscription the subscription
   * @exception EInvalidSubjectSyntax
   *             if <code>subjectExp</code> is null or empty.
   */
  public Subscription submitSubscription(String subjectExp, Label delivery,
    Date timeout) throws EInvalidSubjectSyntax, ENetworkFailure,
    ESecurityPolicyViolation, EGeneralException  
  {
    if (subjectExp == null || subjectExp.equals(""))
    {
      throw new EInvalidSubjectSyntax(prAccessor.getString("STR130"));
    }

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    // Changes the caller's label. delivery must not be null, or this call throws
    // NullPointerException.
    delivery.setExpiration(timeout);
    // Delegates, which repeats the subject and connection checks.
    return submitSubscription(subjectExp, delivery);
  }

  /**
   * Subscribes and returns a Subscription. This method is called in the context
   * of the caller's thread.
   * 
   * @param subjectExp
   *        a valid subject expression
   * @return Subscription the subscription
   * @exception EInvalidSubjectSyntax
   *        if <code>subjectExp</code> is null or empty.
   * @see #submitSubscription
   */
  public Subscription subscribe(String subjectExp)
    throws EInvalidSubjectSyntax, ENetworkFailure, ESecurityPolicyViolation,
    EGeneralException 
  {
    // Ensure the fully qualified subject name is not empty.
    if (subjectExp == null || subjectExp.equals(""))
    {
      throw new EInvalidSubjectSyntax(prAccessor.getString("STR128"));
    }

    if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    Subject subj = connection.getSubjectTree().getSubjectNode(subjectExp);

    return subscribeInternal(subjectExp, subj.getDeliveryLabel());
  }

  /**
   * Helper method that creates and submits subscriptions while holding the
   * connection's subscription lock.
   * 
   * @param dlv
   *          delivery label for the subscription
   */
  Subscription subscribeInternal(String subject, Label dlv)
    throws ENetworkFailure, ESecurityPolicyViolation, EGeneralException 
  {

    // Shares the subscription lock with unsubscribe, so a subscribe and a release of the same
    // subject never interleave.
    Subscription sub = null;

    // Hold the connection's subscription lock while submitting.
    synchronized (connection.getSubscriptionLock())
    {
      // Looked up or created under the lock, so concurrent subscribes to the same subject share
      // one Subscription.
      sub = connection.getOrCreateSubscription(subject);

      try
      {
        // Now submit.
        sub.setDeliveryLabel(dlv);
        // The label is set before the status, so a failing setDeliveryLabel never changes the
        // status to 1.
        sub.setStatus(1);
      }
      catch (EGeneralException e)
      {
        // Only a subscription whose status is 3 after the failure is reset to 0 and removed from
        // the connection. Any other status is left in place.
        if (sub.getStatus() == 3)
        {
          sub.setStatus(0);
          connection.removeSubscription(subject);
        }

        throw e;
      }
    }

    return sub;
  }

  // ///////////////////////////////////////////////////////
  //
  // JTA/TX Extension Begin Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  public void suspendGlobalTransaction(Object xid)
    throws EParameterIsNull, EUnusableConnection, ENetworkFailure, 
    EXAThereIsNoXidException, ETransactionFailure
  {
    if (xid == null)
    {
      throw new EParameterIsNull("xid");
    }

    // Ensure the connection is still valid.
    if (connection.isUnusable())
    {
      throw new EUnusableConnection();
    }

    Message aMessage, rep;
    short reply;

    try
    {
      String adminSubject = connection.getAdminPrefix()
                              + ".suspendGlobalTransaction";

      aMessage = new Message(adminSubject);
      aMessage.writeObject(xid);
      aMessage.writeInt(txnId);

      // Submit the request for the suspend service. The
      // reply Message is one of the following:
      // code reply
      // 0 success
      // 12 xid not recognized

      rep = request(aMessage);
      reply = rep.readShort();

      switch (reply)
      {
        case 0:
          // Success leaves txnState and txnId as they were.
          break;

        case 2:
          throw new ETransactionFailure(126, "txn(" + txnId
            + ") not found in broker.");

        case 3:
          throw new ETransactionFailure(126, "txn(" + txnId
            + ") sequence error in broker.");

        case 12:
          throw new EXAThereIsNoXidException(xid.toString());

        default:
          throw new ETransactionFailure(126, SessionConfig.INVALID_BEG_TXN_REPLY);
      } // switch

    } // try
    catch (ENoSubscribersFound e)
    {
      throw new ENetworkFailure(176, SessionConfig.ADMIN_CLIENT_DEAD);
    }
    catch (IOException e2)
    {
      throw new ETransactionFailure(126, prAccessor
        .getString("INVALID_END_TXN_REPLY"));
    }

  }

  // ///////////////////////////////////////////////////////
  //
  // JTA/TX extension End Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  // ///////////////////////////////////////////////////////
  //
  // Unsubscribe Interface:
  //
  // ///////////////////////////////////////////////////////
  //
  /**
   * Releases all subscriptions matching the subject expression.
   * 
   * @param subjectExp
   *          a valid subject expression
   * @exception EParameterIsNull
   *             if <code>subjectExp</code> is <code>null</code>.
   * @exception ENotConnected
   *             if the connection is not connected.
   * @see #unsubscribe(String, boolean)
   */
  public void unsubscribe(String subjectExp) throws EParameterIsNull,
    ENetworkFailure, ESecurityPolicyViolation, EGeneralException  
  {

    if (subjectExp == null)
    {
      throw new EParameterIsNull("subjectExp");
    }
    else if (!connection.isConnected())
    {
      throw new ENotConnected();
    }

    /*
     * Hold the connection's subscription lock while releasing.
     */
    synchronized (connection.getSubscriptionLock())
    {
      // Collected and released under the subscription lock, so subscribeInternal cannot run in
      // between.
      Subscription[] active = connection.getSubscriptions(subjectExp);
      for (int i = 0; i < active.length; i++)
      {
        // Every match is released with true. An exception stops the loop and leaves the later
        // subscriptions active.
        active[i].release(true);
      }
    }

    return;
  }

  /**
   * Releases all subscriptions matching the subject expression.
   * 
   * @param subjectExp
   *          a valid subject expression
   * @param unsubscribeImmediately
   *          ignored.
   * @exception EParameterIsNull
   *             if <code>subjectExp</code> is <code>null</code>.
   * @exception ENotConnected
   *             if the connection is not connected.
   * @see #unsubscribe(String)
   */
  public void unsubscribe(String subjectExp, boolean unsubscribeImmediately)
    throws EParameterIsNull, ENetworkFailure, ESecurityPolicyViolation,
    EGeneralException 
  {
    // The immediacy flag is ignored, so both overloads behave the same.
    unsubscribe(subjectExp);
  }

  // ///////////////////////////////////////////////////////
  //
  // Unsubscribe Interface:
  //
  // ///////////////////////////////////////////////////////
}
