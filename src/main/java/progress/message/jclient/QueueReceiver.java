package progress.message.jclient;

import java.io.IOException;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;
import javax.jms.MessageListener;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

/**
 * Implementation of the javax.jms.QueueReceiver interface. Queue clients use
 * an instance of this class to receive messages from a queue.
 */
public class QueueReceiver extends MessageConsumer implements javax.jms.QueueReceiver {

    /** The queue for this QueueReceiver. */
    javax.jms.Queue queue = null;

    private IMessageHandler messageHandler;

    /** Subscription to the queue subject of this QueueReceiver. */
    private Subscription subscription = null;

    /**
     * The number of messages requested from QF, but not yet delivered in
     * synchronous mode.
     */
    int outstandingRequested = 0;

    /**
     * The number of messages to prefetch from QF. This is set by the users
     * using the setPrefetchCount interface method
     */
    private int prefetchCount = 3;

    /**
     * The prefetch threshold. Another prefetch request is sent when the
     * locally queued plus outstanding messages do not exceed this value.
     */
    private int prefetchThreshold = 1;

    /**
     * Tells whether receiveNoWait returns only an already available message
     * after its receive request, instead of blocking for the next one.
     */
    private boolean noWaitMode = false;

    /**
     * If a call to receive or receiveNoWait is made and no messages are
     * available on queue, receive() waits for messages been delivered to
     * client. This Object is used for synchronization purposes.
     */
    private Object waitLock = new Object();

    /** boolean indicating that receiver is waiting for message. */
    private boolean waitingForMessage = false;

   /** Payload of the prefetch request. */
    private progress.message.zclient.Message prefetchMessage = null;

   /** Envelope for prefetch requests. */
    private Envelope prefetchEnvelope = null;

    /** Payload of the receive request. */
    private progress.message.zclient.Message receiveMessage = null;

   /** Envelope for receive requests. */
    private Envelope receiveEnvelope = null;

   /** Object used to implement waiting for delivery to be enabled. */
    boolean[] deliveryEnabled = new boolean[1];

    /**
     * This constructor creates a QueueReceiver. Queue session calls this.
     *
     * @param qsession The QueueSession from which this QueueReceiver is being created.
     * @param queue The Queue for this QueueReceiver.
     * @exception javax.jms.JMSException
     */
    public QueueReceiver(QueueSession qsession, javax.jms.Queue queue) throws JMSException {
        this(null, qsession, queue, null, null);
    }

    /**
     * This constructor creates a QueueReceiver with a message selector. Queue
     * Session calls this.
     *
     * @param qsession The QueueSession from which this QueueReceiver is being created.
     * @param queue The Queue for this QueueReceiver.
     * @param selector Only messages with properties matching the message selector
     *                        expression are delivered.
     * @exception javax.jms.JMSException
     */
    public QueueReceiver(QueueSession qsession, javax.jms.Queue queue, String selector) throws JMSException {
        this(null, qsession, queue, selector, null);
    }

    /**
     * Constructs a QueueReceiver from the passed QueueSession for consuming the
     * messages in the Queue with the passed message selector and message
     * handler.
     *
     * @param connection The Queue Connection to consume the messages.
     * @param qsession The QueueSession to consume the messages. This can be null
     *                        in the case of QueueConnection.
     * @param queue The Queue for this QueueReceiver.
     * @param selector Only messages with properties matching the message selector
     *                        expression are delivered.
     * @param messageHandler a message handler to consume the message.
     * @exception javax.jms.JMSException
     */
    public QueueReceiver(QueueConnection connection, QueueSession qsession, javax.jms.Queue queue,
                         String selector, IMessageHandler messageHandler)
                         throws JMSException {
	// A queue name holding a routing hop is rejected before any connection is made.
	super(qsession);

        // check if the destination is remote
        if ((queue != null) && (DestinationNames.destinationContainsHop(queue))) {
            throw new InvalidDestinationException(prAccessor
                                                  .getString("QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE"));
        }


	long clientid = 0;
	String receiverName = "";

	if (qsession != null) {
	    this.jmsConnection = qsession.connection;
	    clientid = qsession.clientSession.getClientId();
	    receiverName = "$QR$";
	} else {
	    this.connectionConsumer = true;
	    this.jmsConnection = connection;
	    clientid = connection.zConnection.getClientId();
	    receiverName = "$QR$$CC$";
	}

	try {
	    this.queue = queue;

	    ((QueueConnection) jmsConnection).incrementReceiverCount();

	    // Create an EventHandler for the queue. This will handle events.
	    this.zHandler = new QueueReceiverEventHandler(this);

	    // The event handler MUST be guaranteed.
	    this.zHandler.setGuaranteed(true);

	    // Create a connection for the MessageConsumer
	    this.zConnection = new progress.message.zclient.Connection(receiverName, null, zHandler);

	    // register the consumer connection with the parent connection
	    jmsConnection.addConnection(this.zConnection);

	    // Connect to the server.
	    this.zConnection.connect(jmsConnection.zConnection, clientid);
	    this.zConnection.startDelivery();

	    // If the server refuses the open, the consumer connection is removed and disconnected
	    // before the exception is rethrown, so no half-registered receiver remains.
	    try {
				// Tell the server about this receiver.
		this.messageSelector = selector;
		sendOpenRequest(selector);
			}
			catch (JMSException je) {
				jmsConnection.removeConsumerConnection(zConnection);
				// If it can't / isn't allowed to receive messages, close the connection
				// that was just opened and re-throw the exception.
				zConnection.disconnect(true);
				throw je;
			}

	    // Subscribes to the client's own system subject, with a trailing wildcard, before the
	    // queue subject.
	    String clientSubject = "$QSYS.client." + zConnection.getEffectiveUid() + "." + zConnection.getApplicationId() + ".*";
	    zHandler.getSession().subscribe(clientSubject);

	    String queueSubject = toQueueAddress(this.queue.getQueueName());

	    // the dead message queue subscribes to every queue subject
	    if (queueSubject.equals("$Q.SonicMQ.deadMessage")) {
		queueSubject = "$Q.#";
	    }
	    this.subscription = zHandler.getSession().subscribe(queueSubject);

	    if (messageHandler != null) {
		this.messageHandler = messageHandler;
	    } else {
		this.messageHandler = new QueueReceiverMessageHandler(this);
	    }

	    // The handler is bound to the same subject string that was subscribed, since close()
	    // unbinds by rebuilding that subject from the queue name.
	    zHandler.bind(queueSubject, this.messageHandler);

	    if (!connectionConsumer) {
		qsession.addReceiver(this);
		// Under connection access control prefetch is limited to one message. This must run before
		// initEnvelopes, which writes prefetchCount into the requests.
		if (session.hasConnectionAccessControl()) {
		    prefetchCount = 1;
		}
	    } else {
		connection.addReceiver(this);
	    }
	    // Envelopes must exist before enableDelivery, because enableDelivery may call
	    // makeGetRequest, which publishes prefetchEnvelope.
	    initEnvelopes();

	    if(!connectionConsumer){
	    // Delivery is enabled under the session's started flag lock, so a concurrent start or stop
	    // cannot be missed between the check and the call.
	    synchronized (qsession.deliveryStarted) {
		if (qsession.deliveryStarted[0]) {
		    enableDelivery();
		}
	    }
	    }else{
	    synchronized (connection.started) {

		if (connection.started[0]) {
		    enableDelivery();
		}
	    }
	    }

	} catch (progress.message.client.ESecurityPolicyViolation se) {
	    if (this.zConnection != null) {
		this.zConnection.cleanUp();
	    }
	    throw new JMSSecurityException(prAccessor.getString("NOT_AUTH_RECV") + this.queue.getQueueName());
	} catch (progress.message.client.EParameterIsNull pin) {
	    if (this.zConnection != null) {
		this.zConnection.cleanUp();
	    }
	    throw new JMSException(pin.getMessage());
	} catch (progress.message.client.EInvalidSubjectSyntax is) {
	    if (this.zConnection != null) {
		this.zConnection.cleanUp();
	    }
	    throw new JMSException(is.getMessage());
	} catch (progress.message.client.ENetworkFailure nf) {
	    if (this.zConnection != null) {
		this.zConnection.cleanUp();
	    }
	    throw new JMSException(nf.getMessage());
	} catch (progress.message.client.EUnusableConnection uc) {
	    if (this.zConnection != null) {
		this.zConnection.cleanUp();
	    }
	    throw new JMSException(uc.getMessage());
	} catch (progress.message.client.EGeneralException ge) {
	    if (this.zConnection != null) {
		this.zConnection.cleanUp();
	    }
	    throw new JMSException(ge.getMessage());
	}
    }

    /**
     * @return <code>noWaitMode</code> variable of the receiver
     */
    static boolean getNoWaitMode(QueueReceiver qr) {
	return qr.noWaitMode;
    }

    /**
     * set the noWaitMode variable of recevier
     *
     * @param mode could be true or false
     */
    static void setNoWaitMode(QueueReceiver qr, boolean mode) {
	qr.noWaitMode = mode;
    }

    /**
     * @return object used for lock signalling purpose
     */
    static Object getWaitLock(QueueReceiver qr) {
	return qr.waitLock;
    }

    /**
     * @return true if the receiver is waiting for the message, false otherwise
     */
    static boolean isWaitingForMessage(QueueReceiver qr) {
	return qr.waitingForMessage;
    }

    /**
     * set the waitingForMessage variable of the receiver
     *
     * @param mode could be true or false
     */
    static void setWaitingForMessage(QueueReceiver qr, boolean mode) {
	qr.waitingForMessage = mode;
    }

    /**
     * Acknowledges the message in the given envelope by calling
     * <code>acknowledgeQmsg</code> with this receiver's client id.
     *
     * @param env message <code>envelope</code> to be acknowledged
     * @throws JMSException if the message can't be acknowledged
     */
    public void acknowledge(Envelope env) throws JMSException {
	try {
	    session.getTransaction().acknowledgeQmsg(env, zConnection.getClientId());
	} catch (progress.message.client.ENetworkFailure nf) {
	    JMSException targem = new JMSException(nf.getMessage());
	    targem.setLinkedException(nf);
	    throw targem;
	} catch (progress.message.client.ETransactionFailure tf) {
	    JMSException targem = new JMSException(tf.getMessage());
	    targem.setLinkedException(tf);
	    throw targem;
	} catch (progress.message.client.ESecurityPolicyViolation sec) {
	    JMSException targem = new JMSSecurityException(sec.getMessage());
	    targem.setLinkedException(sec);
	    throw targem;
	} catch (progress.message.client.EGeneralException ge) {
	    JMSException targem = new JMSException(ge.getMessage());
	    targem.setLinkedException(ge);
	    throw targem;
	}
    }

    /**
     * This methods closes the queue receiver and cleans up all the queue-queue
     * receiver related stuff.
     *
     * @throws JMSException
     */
    public void close() throws JMSException {
	synchronized (closeLock) {
	    if (!isClosing()) {
		closeRequested = true;
		// Setting closeRequested under closeLock makes close idempotent: a second call sees
		// isClosing and does nothing.
		if (session != null) // a connection consumer's receiver has none
		    session.setCurrentMessage(null);

		// Remove the specific connection.
		jmsConnection.removeConsumerConnection(zConnection);

		try {
		    sendCloseRequest();

		    // The close request goes to the server before the local subscription is cancelled and
		    // the handler is unbound.
		    subscription.cancel();
		    String queueSubject = toQueueAddress(queue.getQueueName());
		    zHandler.unbind(queueSubject, messageHandler);
		    disableDelivery();

		    if (!connectionConsumer) {
			// Waiters blocked on the local message queue are woken after it is emptied, so blocked
			// receive calls can see the close.
			synchronized (this.getReceivedMessagesQueue()) {
			    this.getReceivedMessagesQueue().removeAllMessages();
			    this.getReceivedMessagesQueue().notifyAll();
			}
			((QueueSession) session).removeReceiver(this);
		    } else {
			((QueueConnection) jmsConnection).removeReceiver(this);
		    }
		    // Close this listener's connection.
		    zConnection.disconnect(false);
		} catch (progress.message.client.EParameterIsNull pin) {
		    JMSException targem = new JMSException(pin.getMessage());
		    targem.setLinkedException(pin);
		    throw targem;
		} catch (progress.message.client.ENetworkFailure nf) {
		    JMSException targem = new JMSException(nf.getMessage());
		    targem.setLinkedException(nf);
		    throw targem;
		} catch (progress.message.client.ESecurityPolicyViolation sp) {
		    JMSException targem = new JMSSecurityException(sp.getMessage());
		    targem.setLinkedException(sp);
		    throw targem;
		} catch (progress.message.client.EGeneralException ge) {
		    JMSException targem = new JMSException(ge.getMessage());
		    targem.setLinkedException(ge);
		    throw targem;
		}
	    }
	}
    }

    /**
     * Return's subject to which the <code>QueueReceiver</code> sends close
     * message to the QueueFactory.
     *
     * @return String the address to which the close request is sent
     */
    String getCloseReceiverAddress() {
	String uid = zConnection.getEffectiveUid();
	String appid = zConnection.getApplicationId();

	return SessionConfig.getAdminPrefix(uid, appid) + ".closeReceiver";
    }

    /**
     * Decrements the queue reciver's <code>outstandingRequested</code>
     * variable by 1.
     */
    public void decrementOutstandingRequested() {
	// Called as requested messages arrive. Synchronized on messageQueue, the same lock under
	// which makeGetRequest updates the counter.
	synchronized (messageQueue) {
	    this.outstandingRequested--;
	}
    }

    /**
     * Return a queue subject.
     *
     * @param subject the name of the queue.
     * @return the qeueue subject name
     */
    String toQueueAddress(String subject) {
	return "$Q." + subject;
    }

    /**
     * Return the client id of this receiver's connection.
     *
     * @return long clientID.
     */
    long getClientIdValue() {
	return this.zConnection.getClientId();
    }

    /**
     * Get the queue Receiver's <code>prefetchCount</code> for the queue.
     *
     * @return the prefetch Count.
     */
    public int getPrefetchCount() {
	return prefetchCount;
    }

    /**
     * Get this <code>QueueReceiver</code>'s <code>prefetchThreshold</code>
     * for the Queue.
     *
     * @return the prefetch Threshold.
     */
    public int getPrefetchThreshold() {
	return prefetchThreshold;
    }

    public javax.jms.Queue getQueue() throws JMSException {
	return queue;
    }

    /**
     * Sends a <code>close receiver request</code> to the server.
     *
     * @throws JMSException
     * @throws EGeneralException
     */
    private void sendCloseRequest() throws JMSException, EGeneralException {

	// Construct the close receiver request message.
	progress.message.zclient.Message closeRequestMsg = new progress.message.zclient.Message(getCloseReceiverAddress());

	try {
	    closeRequestMsg.writeUTF(queue.getQueueName());
	} catch (IOException ex) {
	    JMSException jmsEx = new JMSException (ex.getMessage());
	    jmsEx.setLinkedException(ex);
	    throw jmsEx;
	}
	// construct envelope, send request
	progress.message.zclient.Envelope requestEnv = new Envelope(closeRequestMsg);
	zHandler.getSession().request(requestEnv);

    }

    /**
     * Publishes a prefetch request for <code>prefetchCount</code> messages
     * when the queued and outstanding messages do not exceed the
     * <code>prefetchThreshold</code>.
     *
     * @throws progress.message.client.EGeneralException
     */
    public void makeGetRequest() throws EGeneralException {
	synchronized (closeLock) {
	    if (isClosing()) {
		return;
	    }
	    synchronized (messageQueue) {
		// Sends a batch request only when the locally queued plus outstanding count has dropped to
		// the threshold or below. Example: with prefetchCount 3 and threshold 1, after a request 3
		// are outstanding; a new request goes out once queued plus outstanding falls to 1 or 0,
		// raising outstanding by another 3.
		if ((messageQueue.size() + outstandingRequested) <= prefetchThreshold) {
				zHandler.getSession().publish(prefetchEnvelope, 0, false);
		    // The whole batch is counted as outstanding as soon as it is requested, so repeated
		    // calls do not ask again until delivered messages have drained it back to the
		    // threshold.
		    outstandingRequested += prefetchCount;
		    messageQueue.notifyAll(); // let's the dispatcher thread to dispatch the
				     // messages
		}
	    }
	}
    }

    /**
     * Publishes a receive request and, while the receiver is still marked as
     * waiting for a message, waits on <code>waitLock</code> until it is
     * notified.
     *
     * @throws progress.message.client.EGeneralException
     */
    void requestMessage() throws EGeneralException, JMSException {
	if (isClosing()) {
	    return;
	}

	synchronized (messageQueue) {
	    // The flag is set before the request is published, so a reply that arrives before this
	    // thread reaches waitLock still finds the flag set and can clear it; the check on the flag
	    // below then skips the wait.
	    waitingForMessage = true;
	    zHandler.getSession().publish(receiveEnvelope, 0, false);

	    // A receive request asks for one message, so outstanding grows by one here rather than by
	    // prefetchCount.
	    outstandingRequested++;

	    messageQueue.notifyAll(); // let's the dispatcher thread to dispatch the
			     // messages
	}
	// The wait runs only while waitingForMessage is still true. Whoever clears the flag is
	// expected to notify waitLock, or this thread blocks until interrupted.
	synchronized (waitLock) {
	    if (waitingForMessage) {
		try {
		    waitLock.wait();
		} catch (InterruptedException ie) {
		    JMSException targem = new JMSException(ie.getMessage());
		    targem.setLinkedException(ie);
		    throw targem;
		}
	    }
	}
    }

    /**
     * Sends an open queue receiver request with the given selector to the
     * server and checks its reply.
     *
     * @throws JMSException
     */
    private void sendOpenRequest(String  selector) throws JMSException, EGeneralException {

        if (isClosing()) {
            return;
        }

        // Construct the open receiver request message.
        progress.message.zclient.Message openReqMsg = new progress.message.zclient.Message(getOpenReceiverAddress());

        try {
            openReqMsg.writeUTF(queue.getQueueName());
            openReqMsg.writeUTF((selector == null) ? "" : selector);
            progress.message.zclient.Envelope env = new progress.message.zclient.Envelope(openReqMsg);
            progress.message.zclient.Message repMsg = zHandler.getSession().request(env);

            boolean success =  repMsg.readBoolean(); // Reply
            if (!success) {
                String msg = repMsg.readUTF();// Error message
                int reason = repMsg.readInt(); // Error code

                if (reason == 1) {
                    throw new InvalidSelectorException(msg);
                } else {
                    throw new JMSException(msg);
                }
            }
        } catch (IOException ex) {
            JMSException jmsEx = new JMSException(ex.getMessage());
            jmsEx.setLinkedException(ex);
            throw jmsEx;
        }
    }

    /**
     * Return's subject to which the <code>QueueReceiver</code> sends the open
     * request.
     */
    String getOpenReceiverAddress() {
	String uid = zConnection.getEffectiveUid();
	String appid = zConnection.getApplicationId();

	return SessionConfig.getAdminPrefix(uid, appid) + ".openReceiver";
    }

    /**
     * Initializes the prefetch and receive request envelopes.
     */
    void initEnvelopes() throws JMSException {

	String addr = "";
	try {
	    addr = toQueueAddress(this.queue.getQueueName());
	} catch (JMSException jme) {
	    JMSException targem = new JMSException(jme.getMessage());
	    targem.setLinkedException(jme);
	    throw targem;
	}

	this.prefetchMessage = new progress.message.zclient.Message(addr);
	// The leading short tells the prefetch request apart from the receive request, which writes 2.
	// Both carry the current prefetchCount, so they must be rebuilt whenever that count changes.
	this.prefetchMessage.writeShort(1);
	this.prefetchMessage.writeInt(prefetchCount);
	this.prefetchEnvelope = new progress.message.zclient.Envelope(prefetchMessage);
	// Both request envelopes are flagged with the same ptp byte.
	this.prefetchEnvelope.setPtp((byte) 13);

	this.receiveMessage = new progress.message.zclient.Message(addr);
	this.receiveMessage.writeShort(2);
	this.receiveMessage.writeInt(prefetchCount);
	this.receiveEnvelope = new progress.message.zclient.Envelope(receiveMessage);
	this.receiveEnvelope.setPtp((byte) 13);

    }

    /**
     * Receive the next message produced for this message consumer. If a message
     * is immediately available, return it. If no message is immediately
     * available, block until a message becomes available, or until this message
     * consumer is closed.
     *
     * @return the next message produced for this message consumer, or null if
     *         this message consumer is concurrently closed.
     * @throws JMSException
     */
    public javax.jms.Message receive() throws JMSException {
	Message message = null;

	session.checkAccess(1);
	if (isClosing() || session.isClosing()) {
	    throw session.closedException();
	}

	session.setCurrentMessage(null);
	synchronized (deliveryEnabled) {
	    while (!deliveryEnabled[0] && !isClosing()) {
		try {
			deliveryEnabled.wait();
		}
		catch (InterruptedException e) {
		    JMSException targem = new JMSException(e.getMessage());
		    targem.setLinkedException(e);
		    throw targem;
		}
	    }

	    try {
		makeGetRequest();
	    } catch(EGeneralException e) {
	        JMSException targem = new JMSException(e.getMessage());
		targem.setLinkedException(e);
		throw targem;
	    }
	}
	if (isClosing()) {
	    // The close is reported with the string error code "-5".
	    throw new JMSException(prAccessor.getString("Q_RECEIVER_CLOSED"), new Integer(-5).toString());
	}

	message = getReceivedMessagesQueue().nextMessage();
	// If a close happens while this thread is blocked in nextMessage, any message returned is
	// dropped and null is given back.
	if (isClosing()) {
	    return (null);
	}

	return (prepareReceivedMessage(message));
    }

    /**
     * Receive the next message produced for this message consumer. If a message
     * is immediately available, return it. If no message is immediately
     * available, block until a message becomes available, or until timeout
     * expires, or until this message consumer is closed.
     *
     * @return the next message produced for this message consumer, or null if
     *         this message consumer is concurrently closed.
     * @throws JMSException
     */
    public javax.jms.Message receive(long timeout) throws JMSException {
	if (timeout == 0) {
	    return receive();
	}
	Message message = null;

	if (isClosing() || session.isClosing()) {
	    throw session.closedException();
	}

	session.checkAccess(1);

	session.setCurrentMessage(null);
	// end_time actually holds the start time. Each wakeup recomputes the remaining time from it,
	// and the call returns null once the full timeout has elapsed. Example: with timeout 500, a
	// wakeup at 200 ms leaves 300 ms to wait.
	long end_time = System.currentTimeMillis();
	synchronized (deliveryEnabled) {
	    long timeToWait = timeout;
	    while (!deliveryEnabled[0] && !isClosing()) {
		try {
		    deliveryEnabled.wait(timeToWait);
		    if (((System.currentTimeMillis()) - end_time) >= timeout) {
			return null;
		    }
		} catch (InterruptedException e) {
		    JMSException targem = new JMSException(e.getMessage());
		    targem.setLinkedException(e);
		    throw targem;
		}
		timeToWait = timeout - ((System.currentTimeMillis()) - end_time);
	    }
	    // make get request
	    try {
		makeGetRequest();
	    } catch(EGeneralException e){
	        JMSException targem = new JMSException(e.getMessage());
		targem.setLinkedException(e);
		throw targem;
	    }
	}
	// Time spent waiting for delivery counts against the timeout. If none is left after the get
	// request, null is returned without looking at the queue.
	long timeToWait = timeout - (System.currentTimeMillis() - end_time);
	if (timeToWait <= 0) {
	    return null;
	}

	if (isClosing()) {
	    return null;
	}
	message = getReceivedMessagesQueue().nextMessage(timeToWait);
	return (prepareReceivedMessage(message));
    }

    /**
     * Receive the next message produced for this message consumer. If a message
     * is immediately available, return it. If no message is immediately
     * available, return null.
     *
     * @return the next message produced for this message consumer, or null if
     *         this message consumer is concurrently closed.
     * @throws JMSException
     */
    public javax.jms.Message receiveNoWait() throws JMSException {
	Message message = null;

	if (isClosing() || session.isClosing()) {
	    throw session.closedException();
	}

	session.checkAccess(1);

	session.setCurrentMessage(null);

	synchronized (deliveryEnabled) {

	    // No-wait receive never blocks for delivery to start; it returns null while delivery is
	    // stopped.
	    if (!deliveryEnabled[0]) {
		return null;
	    }

	    // check if there's already a message in the q
	    message = getReceivedMessagesQueue().nextMessageIfAny();
	}

	// Only an empty local queue triggers an explicit receive request. The delivery flag is checked
	// again, because it may have changed since the first block.
	if (message == null) {
	    // request a message
	    synchronized (deliveryEnabled) {
		if (!deliveryEnabled[0]) {
		    return null;
		}
		try {
		    requestMessage();
		} catch(EGeneralException ex){
		    JMSException targem = new JMSException(ex.getMessage());
		    targem.setLinkedException(ex);
		    throw targem;
		}
	    }
	    // In noWaitMode only a message already present after the request is taken. Otherwise
	    // nextMessage is called and may block until one arrives.
	    if (noWaitMode) {
		message = getReceivedMessagesQueue().nextMessageIfAny();
	    } else {
		message = getReceivedMessagesQueue().nextMessage();
	    }
	}

	return (prepareReceivedMessage(message));
    }

    /**
     * Marks the envelope of the given message as handled.
     */
    void releaseMessage(Message msg) {
	// Hands the envelope back with the handler's guaranteed setting.
	msg.getEnvelope().handlerDone(zHandler.isGuaranteed(), true);
    }

    void releaseEnvelope(Envelope env) {
	env.handlerDone(zHandler.isGuaranteed(), true);
    }

    /** Set the message listener.
     *
     * Also when the message listener is set and delivery is enabled, perform a message get request.
     *
     * @param listener the listener that will receive the messages
     */
    public void setMessageListener(MessageListener listener) throws JMSException {
	super.setMessageListener(listener);

	// A listener needs an initial prefetch to start message flow, but only when delivery is
	// already on. Otherwise enableDelivery sends it later.
	if (listener != null) {
	    synchronized (deliveryEnabled) {
		if (deliveryEnabled[0]) {
		    try {
			makeGetRequest();
		    } catch(EGeneralException e){
			JMSException targem = new JMSException(e.getMessage());
			targem.setLinkedException(e);
			throw targem;
		    }
		}
	    }

	}
    }

    /**
     * This method is used to set prefetch limit. Prefetch limit specifies the
     * number of messages to prefetch from server. default is 3. prefetch-count
     * must be at least 1 and not less than the prefetch threshold.
     */
    public void setPrefetchCount(int size) throws JMSException {
	// Under connection access control or for a connection consumer the count stays fixed, and the
	// call is silently ignored. With access control the constructor has already forced the count
	// to 1.
	if (session.hasConnectionAccessControl() || connectionConsumer) {
	    return;
	}
	if (isClosing() || session.isClosing()) {
	    throw session.closedException();
	}

	// The count must be at least 1 and never below the current threshold. Example: with threshold
	// 1, a size of 0 is rejected; with threshold 3, a size of 2 is rejected.
	if ((size < 1) || (size < prefetchThreshold)) {
	    throw new JMSException(prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
	}

	synchronized (messageQueue) {
	    // The count and the envelopes that carry it are swapped under messageQueue, the lock
	    // makeGetRequest publishes under, so a request never goes out with a half-built envelope.
	    this.prefetchCount = size;
	    initEnvelopes();
	}
    }

    /**
     * <p>
     * This method is used to set prefetch threshold. makeGetRequest method will send a
     * request to server if the number of queued and outstanding messages does not
     * exceed the threshold.
     *
     * <p>
     * default is 1. the threshold must not be greater than the prefetch count.
     *
     * @param threshold
     * @throws javax.jms.JMSException
     */
    public void setPrefetchThreshold(int threshold) throws JMSException {
        if (connectionConsumer) {
            return;
        }

        if (isClosing() || session.isClosing()) {
            throw session.closedException();
        }

        // Only the upper bound is checked, so zero or negative thresholds are accepted. With a
        // threshold below 0, makeGetRequest never fires, because a size plus outstanding count is
        // never negative.
        if (threshold > prefetchCount) {
            throw new JMSException(prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
        }

        synchronized (messageQueue) {
            this.prefetchThreshold = threshold;
        }
    }

    /**
     * Start the flow of messages from the server to this client. Send a
     * get-messages request.
     *
     * @throws JMSException
     */
    void enableDelivery() throws JMSException {

		try {
			synchronized (deliveryEnabled) {
				zConnection.startDelivery();
				deliveryEnabled[0] = true;
				deliveryEnabled.notifyAll();
			}
			// Connection consumers always prefetch. Session receivers prefetch here only when a
			// listener is set, because synchronous receives issue their own requests.
			if ((!connectionConsumer && getMessageListener() != null) || connectionConsumer) {
				makeGetRequest();
			}
		} catch (progress.message.client.EUnusableConnection uc) {
			JMSException targem = new JMSException(uc.getMessage());
			targem.setLinkedException(uc);
			throw targem;
		} catch (progress.message.client.ENetworkFailure nf) {
			JMSException targem = new JMSException(nf.getMessage());
			targem.setLinkedException(nf);
			throw targem;
		} catch (progress.message.client.ESecurityPolicyViolation sec) {
			JMSException targem = new JMSSecurityException(sec.getMessage());
			targem.setLinkedException(sec);
			throw targem;
		} catch (progress.message.client.EGeneralException ge) {
			JMSException targem = new JMSException(ge.getMessage());
			targem.setLinkedException(ge);
			throw targem;
		}
    }

    /**
     * Stops delivery to this receiver and resets the outstanding request count.
     *
     * @throws JMSException
     */
    void disableDelivery() throws JMSException {
	try {
	    synchronized (deliveryEnabled) {
		zConnection.stopDelivery();
		deliveryEnabled[0] = false;
		deliveryEnabled.notifyAll();
	    }
	    // Pending requests are forgotten once delivery stops, so the next makeGetRequest sees only
	    // the queued messages against the threshold. This reset happens outside any lock.
	    outstandingRequested = 0;
	} catch (progress.message.client.EUnusableConnection uc) {
	    JMSException targem = new JMSException(uc.getMessage());
	    targem.setLinkedException(uc);
	    throw targem;
	} catch (progress.message.client.ENetworkFailure nf) {
	    JMSException targem = new JMSException(nf.getMessage());
	    targem.setLinkedException(nf);
	    throw targem;
	} catch (progress.message.client.ESecurityPolicyViolation sec) {
	    JMSException targem = new JMSSecurityException(sec.getMessage());
	    targem.setLinkedException(sec);
	    throw targem;
	} catch (progress.message.client.EGeneralException ge) {
	    JMSException targem = new JMSException(ge.getMessage());
	    targem.setLinkedException(ge);
	    throw targem;
	}
    }
}
