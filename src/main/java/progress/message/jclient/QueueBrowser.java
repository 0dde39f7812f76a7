package progress.message.jclient;

import java.io.IOException;
import java.util.Enumeration;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.util.QueueUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subscription;

/**
 * Browses one queue through its own internal connection, carried over the QueueConnection's
 * connection. Messages are pulled from the broker in batches of prefetchCount into messageBuffer,
 * and the enumeration reads them from there.
 */
public class QueueBrowser implements javax.jms.QueueBrowser {

	// The session that contains this QueueBrowser.
	Session session = null;

	// The queue that this QueueBrowser will browse.
	javax.jms.Queue queue = null;

	/**
	 * Receives the browsed messages published on the "$Q." subject of the queue.
	 */
	private IMessageHandler queueListener;
	/**
	 * Receives the end-of-browse notice on the subject built by getEndOfBrowseName().
	 */
	private IMessageHandler endOfBrowseListener;

	// An internal queue used to hold messages that have arrived
	// from the broker, but have not yet been fetched from this
	// browser.
	BrowserQueue messageBuffer = new BrowserQueue(this);

	// The message selector that this QueueBrowser will use to select
	// messages on this queue to be browsed.
	String messageSelector = null;

	// The internal MessageHandler used by this QueueBrowser.
	private MessageHandler messageHandler = null;


	// The subscriptions used by this QueueBrowser.
	private Subscription queueSubscription = null;
	/**
	 * Cancelled in close() together with queueSubscription.
	 */
	private Subscription endOfBrowseSubscription = null;


	// The internal Connection instance used by this QueueBrowser.
	progress.message.zclient.Connection connection = null;

	// The QueueConnection that this QueueBrowser belongs to.
	private QueueConnection queueConnection = null;

	// The number of messages that have been requested from the
	// broker, but which have not yet arrived. Starts at 0 and grows
	// by prefetchCount every time more messages are requested.
	private int outstandingCount = 0;

	// More messages are requested once the buffered plus outstanding
	// messages drop to this number. Default is 0.
	private int prefetchThreshold = 0;

	// The number of messages fetched at one time from the broker.
	private int prefetchCount = 1;

	// The envelope that will request messages from the broker.
	private progress.message.zclient.Message browseMessage = null;
	/**
	 * Built once by prepareBrowseEnvelope() and published again on each requestMoreMessages()
	 * call. It must be rebuilt whenever prefetchCount changes, because the count is written into
	 * its body.
	 */
	private Envelope browseEnvelope = null;

	// Used to make close() idempotent.
	boolean closed = false;

	// True once the broker's end of browse came. Reset to false each time
	// getEnumeration() is called; set by the end handler through
	// setEnumerationEnded() and read by the enumeration through
	// isEnumerationEnded().
	private boolean enumerationEnded = false;

	// Handy references.
	private String applicationId;
	/**
	 * Together with applicationId, this fills the admin and client prefixes of every subject that
	 * close() and the admin requests use, so both must be cached before any of them run.
	 */
	private String effectiveUid;


	public QueueBrowser(QueueSession queueSession, javax.jms.Queue destination)
		throws JMSException {
		// A null selector is sent to the broker as an empty string by sendOpenBrowser().
		this (queueSession, destination, null);
	}

	// Create a QueueBrowser for a given QueueSession and Destination
	// with the given selector expression. An invalid selector will be notified by a JMSException.

	public QueueBrowser(QueueSession queueSession, javax.jms.Queue destination, String selector)
		throws JMSException {

		// A queue browser is not allowed to browse a remote queue.
		if ( destination != null &&
			 DestinationNames.destinationContainsHop(destination))
			throw new InvalidDestinationException (prAccessor.getString("QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE"));

		// These fields are set before the try block, so the failure paths below can rely on them.
		// The internal connection may still be null there, which is why every catch checks it.
		session = queueSession;
		queueConnection = (QueueConnection)queueSession.connection;
		messageSelector = selector;

		// ...and finally, do the business...
		try {
			queue = destination;
			// This count is only ever raised. close() never lowers it, so it counts browsers
			// created, not browsers open.
			queueConnection.incrementBrowserCount();

			// Create the MessageHandler used for the traffic of this
			// QueueBrowser.
			//
			// It is set to a guaranteed handler
			messageHandler = new QueueBrowserExceptionHandler(this);
			// The handler is marked guaranteed, and finishMessage() passes that flag to
			// handlerDone() when each message's receipt is returned.
			messageHandler.setGuaranteed(true);

			// Create the internal connection used by this QueueBrowser,
			// with the client id "$QB$".
			connection = new progress.message.zclient.Connection ("$QB$", null, messageHandler);

			// Register the internal connection with the QueueConnection.
			queueConnection.registerConnection(connection);

			// Connect the internal connection through the connection
			// of the underlying QueueConnection.
			connection.connect(queueConnection.connection);

			// Cache these values for building the admin subjects.
			applicationId = connection.getApplicationId();
			// These values are only available after connect(), so they must be read after it and
			// before any subject is built.
			effectiveUid = connection.getEffectiveUid();

			// Start delivery now so that replies such as open browser
			// errors can arrive.
			connection.startDelivery();

			// This MessageHandler is used to receive messages from the broker for the
			// queue which the user is browsing.
			queueListener = new QueueBrowserMessageHandler(this);

			// Subscribe to the subject for this queue. The dead message
			// queue is subscribed to through the wildcard subject $Q.#.
			String subject = toQueueSubject(queue.getQueueName());
			// The dead message queue is reached through a wildcard instead of its own subject.
			// close() unbinds the "$Q." + name subject, not "$Q.#".
			if (subject.equals("$Q.SonicMQ.deadMessage")){
				// we replace with $Q.#, we still want to hear incoming messages
				subject = "$Q.#";
			}
			// The queue subscription and listener must be in place before the broker is asked to
			// open the browser, otherwise early browse messages would have no listener.
			queueSubscription = messageHandler.getSession().subscribe(subject);

			// Bind the newly created subscription for this queue to the
			// queue listener.
			messageHandler.bind(subject, queueListener);

			// Register this Browser with the session.
			queueSession.addBrowser(this);

			// Next, we want to open the browser on the broker. If the open
			// browser fails, we throw a JMSException with the error the
			// broker sent, if there is one.
			try {
				sendOpenBrowser(selector);
			} catch (JMSException je) {
				// A refused browser leaves the session and drops its connection, as a refused
				// receiver does.
				queueSession.removeBrowser(this);
				queueConnection.unregisterConnection(connection);
				connection.disconnect(true);
				throw je;
			}

			// Listen for the end of browse messages of this browser.
			String endOfBrowseSubject = getEndOfBrowseName();

			// This listener is bound only after the open succeeds, so a rejected selector never
			// leaves an end-of-browse subscription behind. The queue subscription made above is
			// not cancelled on that path.
			endOfBrowseListener = new QueueBrowserEndHandler(this);
			endOfBrowseSubscription = messageHandler.getSession().subscribe(endOfBrowseSubject);
			messageHandler.bind(endOfBrowseSubject, endOfBrowseListener);

			// We set up this message for use with requestMoreMessages().
			prepareBrowseEnvelope();

			// At this point, allow messages to be delivered and buffer them.
			requestMoreMessages();

		} catch (ESecurityPolicyViolation ex1) {
			// Every broker-side failure goes through the same steps: clean up the internal
			// connection if it exists, then rethrow as a JMSException. Exceptions that are already
			// JMSExceptions, such as InvalidSelectorException, pass through without this cleanup.
			if (connection != null) connection.cleanUp();
			JMSException x = new JMSException (ex1.getMessage());;
			throw x;
		} catch (EParameterIsNull ex2) {
			if (connection != null) connection.cleanUp();
			JMSException x = new JMSException (ex2.getMessage());
			throw x;

		} catch (EInvalidSubjectSyntax ex3) {
			if (connection != null) connection.cleanUp();
			JMSException x = new JMSException (ex3.getMessage());
			throw x;

		} catch (ENetworkFailure ex4) {
			if (connection != null) connection.cleanUp();
			JMSException x = new JMSException (ex4.getMessage());
			throw x;
		} catch (EUnusableConnection ex5) {
			if (connection != null) connection.cleanUp();
			JMSException x = new JMSException (ex5.getMessage());
			throw x;
		} catch (EGeneralException ex6) {
			if (connection != null) connection.cleanUp();
			JMSException x = new JMSException (ex6.getMessage());
			throw x;
		}
	}

	// Convert an internal Envelope instance containing a SonicMQ Message
	// instance into a Message instance by first converting it to an
	// internal Message instance.

	static Message toMessage(QueueBrowser qb, Envelope env)
		throws JMSException {
		// Each browsed message is exposed read-only, in both properties and body.
		return qb.createMessage(env);
	}

	/**
	 * These static accessors give other classes of the package, such as the enumeration and the
	 * handlers, shared access to the prefetch and enumeration state.
	 */
	static int getOutstandingCount (QueueBrowser qb) {
		return qb.outstandingCount;
	}

	static void setOutstandingCount (QueueBrowser qb, int val) {
		qb.outstandingCount = val;
	}

	static boolean isEnumerationEnded (QueueBrowser qb) {
		return qb.enumerationEnded;
	}

	static void setEnumerationEnded (QueueBrowser qb, boolean val) {
		qb.enumerationEnded = val;
	}

	static QueueConnection getQueueConnection (QueueBrowser qb) {
		return qb.queueConnection;
	}

	// Close this QueueBrowser.
	public void close() throws JMSException {
		if (closed) return;
		// Marked as closed whether there is an exception or not.
		closed = true;

		// This runs before the try block. If it throws, closed is already true, so later calls to
		// isClosed() report the browser as closed even though nothing else was released.
		queueConnection.unregisterConnection(connection);

		// The order matters: the broker is told first, then the subscriptions are cancelled and
		// unbound, then waiters are woken, and only then is the connection dropped. A failure at
		// any step skips every step after it.
		try {
			// Tell the broker that we are done with this browser.
			sendCloseBrowser();

			// We close the Browser by cancelling the queueSubscription;
			// so that messages destined for us aren't delivered if they
			// come from that particular subscription.
			queueSubscription.cancel();

			// ...and unbinding the queueListeners since we are done with them...
			String subject = toQueueSubject(queue.getQueueName());
			// This unbinds "$Q." + name, which matches the subject bound in the constructor except
			// for the dead message queue.
			messageHandler.unbind(subject, queueListener);

			// ...and finally, we cancel the subscriptions used for getting
			// any messages from the broker about this queue browser.
			endOfBrowseSubscription.cancel();

			// ...and unbind this subscription as well.
			String endOfBrowseSubject = getEndOfBrowseName();
			// Waiters must be woken after the buffer is emptied, so a blocked enumeration wakes to
			// an empty buffer and a closed browser.
			messageHandler.unbind(endOfBrowseSubject, endOfBrowseListener);

			// Now remove all the messages we've popped off the wire,
			// and wake up anyone that might be waiting on us.
			synchronized (messageBuffer) {
				// Remove all of these messages.
				messageBuffer.removeAllMessages();

				// Wake anybody waiting on the messages to arrive
				messageBuffer.notifyAll();
			}

			// Disconnect the internal Connection used by this QueueBrowser.
			connection.disconnect(false);

			((QueueSession)session).removeBrowser (this);

		} catch (EParameterIsNull epin) {
			JMSException x = new JMSException(epin.getMessage());
			x.setLinkedException(epin);
			throw x;
		} catch (ENetworkFailure nfx) {
			JMSException x = new JMSException(nfx.getMessage());
			x.setLinkedException(nfx);
			throw x;
		} catch (ESecurityPolicyViolation epvx) {
			JMSException x = new JMSException(epvx.getMessage());
			x.setLinkedException(epvx);
			throw x;
		} catch (EGeneralException egx) {
			JMSException x = new JMSException(egx.getMessage());
			x.setLinkedException(egx);
			throw x;
		}
	}

	// Get the subject of the close browser admin request, built from
	// the admin prefix of the application and effective UID.
	String getCloseBrowserName() {
		// With an admin prefix P, this gives "P.closeBrowser", the same subject that
		// sendCloseBrowser() builds by hand.
		StringBuffer buf = new StringBuffer(String.valueOf(SessionConfig.getAdminPrefix(effectiveUid, applicationId)));
		buf.append(".closeBrowser");
		return buf.toString();
	}

	// Given a queue name, convert the name to an internal queue name.
	String toQueueSubject(String name) {
		// For example, queue "orders" becomes "$Q.orders".
		StringBuffer buf = new StringBuffer("$Q.");
		buf.append(name);
		return buf.toString();
	}

	// Get the name of an internal subject used to indicate that we
	// have reached the end of this queue browse.
	String getEndOfBrowseName() {
		// With a client prefix C, this gives "C.endOfBrowse".
		StringBuffer buf = new StringBuffer(String.valueOf(QueueUtil.getQueueClientPrefix(effectiveUid, applicationId)));
		buf.append(".endOfBrowse");
		return buf.toString();
	}

	// Convert an internal Envelope instance containing a SonicMQ Message
	// instance into a read-only Message instance.
	private Message createMessage(Envelope env) throws JMSException {
		Message msg = Message.createMessage(env);
		msg.setPropertiesReadOnly(true);
		msg.setBodyReadOnly(true);
		return msg;
	}

	// Get the enumeration of messages as an Enumeration of Message instances.
	public Enumeration getEnumeration() throws JMSException {

		// Reset the mark for the new enumeration.
		enumerationEnded = false;
		// Each call starts from a cleared flag, but it does not clear messageBuffer or
		// outstandingCount, so a new enumeration continues from whatever is already buffered.
		return new QueueBrowserEnumeration(this);
	}

	// Get the message selector expression.
	public String getMessageSelector() throws JMSException {
		return messageSelector;
	}

	// Get the number of prefetched messages.
	public int getPrefetchCount() {
		return prefetchCount;
	}

	// Get the prefetch threshold.
	public int getPrefetchThreshold() {
		return prefetchThreshold;
	}

	// Get the Queue instance that this QueueBrowser is browsing.
	public javax.jms.Queue getQueue() throws JMSException {
		return queue;
	}

	// Is this QueueBrowser closed?
	boolean isClosed() {
		return closed;
	}

	// Send the "close browser" system message to the broker.
	private void sendCloseBrowser() throws JMSException, EGeneralException {

		// The system message is destined for the admin queue.
		String closeBrowser = SessionConfig.getAdminPrefix(effectiveUid, applicationId);
		closeBrowser = closeBrowser + ".closeBrowser";

		progress.message.zclient.Message closeMessage = new progress.message.zclient.Message(closeBrowser);
		try {
			// The body holds only the queue name. The broker's reply is not awaited here; the
			// envelope is sent with requestEnvelope().
			closeMessage.writeUTF(queue.getQueueName());
		} catch (IOException ex){
			JMSException jex = new JMSException(ex.getMessage());
			jex.setLinkedException(ex);
			throw jex;
		}

		Envelope env = new Envelope(closeMessage);
		messageHandler.getSession().requestEnvelope(env);
	}

	// Get more messages into our internal message buffer.
	void requestMoreMessages() throws EGeneralException {
		// Number of messages already in buffer plus number of messages
		// expected to be sent to us from the broker must be at or
		// below the threshold before trying to get more.
		synchronized (messageBuffer) {
			// A request goes out only when buffered plus outstanding messages are at or below the
			// threshold. With threshold 0 and count 5, an empty buffer with nothing outstanding
			// sends one request and outstandingCount becomes 5. No further request goes out until
			// both the buffer and the outstanding count are back to 0.
			if (messageBuffer.size() + outstandingCount <= prefetchThreshold){
				// Send the request envelope to the broker.
				messageHandler.getSession().publish(browseEnvelope, 0, false);

				// Remember that we've requested prefetchCount more
				// messages from the broker.
				outstandingCount += prefetchCount;

				// Wake up anyone waiting on the buffer.
				messageBuffer.notifyAll();
			}
		}
		// If the threshold is not reached, nothing is sent and waiters are not woken.
		return;
	}

	// Notify the broker that the front end wants to open a browser on a queue.
	private void sendOpenBrowser (String selector) throws JMSException, EGeneralException {
		// The system message is destined for the admin queue.
		String openBrowser = SessionConfig.getAdminPrefix(effectiveUid, applicationId);
		openBrowser = openBrowser + ".openBrowser";

		progress.message.zclient.Message openMessage = new progress.message.zclient.Message(openBrowser);
		try {
			openMessage.writeUTF(queue.getQueueName());
			// A null selector is sent as "", so the broker receives two UTF strings every time.
			openMessage.writeUTF(selector == null ? "" : selector);

			Envelope env = new Envelope(openMessage);
			// This is a blocking request and reply. The reply starts with a boolean; on failure it
			// also carries a UTF message and an int code.
			progress.message.zclient.Message reply = messageHandler.getSession().request(env);

			// The reply from the broker is read from the message.
			boolean success = reply.readBoolean();
			// Error code 1 means the selector is invalid and becomes InvalidSelectorException. Any
			// other code becomes a plain JMSException.
			if (!success) {
				String errMsg = reply.readUTF();
				int    errCode = reply.readInt();

				// The selector did not represent a legal selector statement. As a result,
				// we throw an exception that notifies the user of this condition.
				if (errCode == 1)
					throw new InvalidSelectorException (errMsg);

				// We couldn't open this browser for some other reason.
				else
					throw new JMSException (errMsg);
			}
		} catch (IOException ex){
			JMSException jex = new JMSException(ex.getMessage());
			jex.setLinkedException(ex);
			throw jex;
		}
	}

	// Get the subject of the open browser admin request, built from
	// the admin prefix of the application and effective UID.
	String getOpenBrowserName() {
		// With an admin prefix P, this gives "P.openBrowser", the same subject that
		// sendOpenBrowser() builds.
		StringBuffer buf = new StringBuffer(String.valueOf(SessionConfig.getAdminPrefix(effectiveUid, applicationId)));
		buf.append(".openBrowser");
		return buf.toString();
	}

	// The incantation needed to request messages from the server.
	// Minimize overhead by just creating it once and then hang
	// on to it and reuse it.
	void prepareBrowseEnvelope() {
		String qbSubject = null;
		try {
			// If the queue name cannot be read, the exception is only printed and the message is
			// built with a null subject.
			qbSubject = toQueueSubject(queue.getQueueName());
		} catch (JMSException ex){
			ex.printStackTrace();
		}
		browseMessage = new progress.message.zclient.Message(qbSubject);
		// The body is a short 3 followed by the batch size. The request therefore carries the
		// prefetchCount in force when it was built.
		browseMessage.writeShort(3);
		browseMessage.writeInt(prefetchCount);

		browseEnvelope = new Envelope(browseMessage);
		// The envelope is marked with ptp value 13.
		browseEnvelope.setPtp((byte) 13);
	}

	// The message has arrived, so return the receipt.
	void finishMessage(Message msg) {
		// The receipt uses the handler's guaranteed flag, which the constructor always sets to
		// true.
		msg.getEnvelope().handlerDone(messageHandler.isGuaranteed(), false);
	}

	// Set number of messages fetched at a given time.
	public void setPrefetchCount(int newVal) throws JMSException {

		if (isClosed() || session.isClosing()) throw session.getClosedException();
		// The count must be at least 1 and never below the threshold, which keeps threshold ≤
		// count. For example, with threshold 3, a count of 2 is rejected.
		if (newVal < 1 || newVal < prefetchThreshold)
			throw new JMSException (prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
		// The count and the browse envelope are changed under the buffer lock, so
		// requestMoreMessages() never publishes an old envelope alongside a new count.
		synchronized (messageBuffer) {
			prefetchCount = newVal;
			prepareBrowseEnvelope();
		}
	}

	// Set the prefetch threshold.
	public void setPrefetchThreshold(int newVal) throws JMSException {
		if (isClosed() || session.isClosing()) throw session.getClosedException();
		// The threshold may not exceed the current count. It may be 0 or negative; a negative
		// value stops requests until the buffer is drained further than it can be, so none are
		// sent.
		if (newVal > prefetchCount)
			throw new JMSException (prAccessor.getString("INVALID_PREFETCH_THRESHOLD"));
		synchronized (messageBuffer) {
			prefetchThreshold = newVal;
		}
	}

	// Start delivery on this QueueBrowser.
	void resumeDelivery() throws JMSException {
		// This maps client exceptions to JMSExceptions, and a security violation to a
		// JMSSecurityException.
		try {
			connection.startDelivery();
		} catch (EUnusableConnection cex) {
			JMSException jex = new JMSException(cex.getMessage());
			jex.setLinkedException(cex);
			throw jex;
		} catch (ENetworkFailure nfx) {
			JMSException jex = new JMSException(nfx.getMessage());
			jex.setLinkedException(nfx);
			throw jex;
		} catch ( ESecurityPolicyViolation epvx) {
			JMSException jex = new JMSSecurityException(epvx.getMessage());
			jex.setLinkedException (epvx);
			throw jex;
		} catch (EGeneralException egx) {
			JMSException jex = new JMSException(egx.getMessage());
			jex.setLinkedException (egx);
			throw jex;
		}
	}

	// Pause delivery on this QueueBrowser.
	void pauseDelivery() throws JMSException {
		// This uses the same exception mapping as resumeDelivery().
		try {
			connection.stopDelivery();
		} catch (EUnusableConnection cex) {
			JMSException jex = new JMSException(cex.getMessage());
			jex.setLinkedException(cex);
			throw jex;
		} catch (ENetworkFailure nfx) {
			JMSException jex = new JMSException(nfx.getMessage());
			jex.setLinkedException(nfx);
			throw jex;
		} catch ( ESecurityPolicyViolation epvx) {
			JMSException jex = new JMSSecurityException (epvx.getMessage());
			jex.setLinkedException(epvx);
			throw jex;
		} catch (EGeneralException egx) {
			JMSException jex = new JMSException(egx.getMessage());
			jex.setLinkedException(egx);
			throw jex;
		}
	}
}
