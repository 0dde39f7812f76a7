package progress.message.jclient;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.ENetworkFailure;
import progress.message.client.EParameterIsNull;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUnusableConnection;
import progress.message.client.prAccessor;
import progress.message.jclient.parser.ParseException;
import progress.message.jclient.parser.TokenMgrError;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * A subscriber to a topic. It is either bound to a session, or bound to a
 * connection with its own underlying connection and handler.
 */
public class TopicSubscriber extends MessageConsumer implements
		javax.jms.TopicSubscriber {
	boolean noLocal;
	javax.jms.Topic topic;

	/**
	 * MessageHandler used by this TopicSubscriber to receive the messages
	 * published on its topic.
	 */
	private IMessageHandler messageHandler;

	/**
	 * The subscription registered for the topic.
	 */
	private progress.message.zclient.Subscription subscription = null;

	/**
	 * Builds a connection-based subscriber with its own zclient handler and connection, attached
	 * as a child of the parent TopicConnection's connection. The caller supplies the message
	 * handler, and noLocal is left false.
	 */
	public TopicSubscriber(TopicConnection conn, TopicSession ses,
			javax.jms.Topic topic, String selectorStr,
			IMessageHandler messageHandler) throws JMSException {
		super(ses);
		this.connection = conn;
		this.messageSelector = selectorStr;
		this.topic = topic;
		this.messageHandler = messageHandler;

		try {
			// Create a dedicated handler and connection for this subscriber
			zHandler = new progress.message.zclient.MessageHandler(null, true);
			zHandler.setGuaranteed(true);

			// The child connection is registered with the parent before connecting, so the parent
			// can find it on unregister in close().
			zConnection = new progress.message.zclient.Connection(
					"$TOPIC$$CC$", null, zHandler);
			connection.registerConnection(zConnection);
			// The child connects under the parent's client id, so the broker sees both as the same
			// client.
			long ccid = ((TopicConnection) connection).zConnection
					.getClientId();
			zConnection.connect(((TopicConnection) connection).zConnection,
					ccid);

			// Subscribe to the topic
			subscription = zHandler.getSession()
					.subscribe(topic.getTopicName());

			// Register the msg handler
			zHandler.bind(topic.getTopicName(), messageHandler);

			// Parse the messageSelector
			if (selectorStr != null) {
				java.io.StringReader in = new java.io.StringReader(selectorStr);
				selector = new progress.message.jclient.parser.Selector(in)
						.MessageSelector();
			}

			// Register with the connection
			((TopicConnection) connection).addTopicSubscriber(this);

			// Delivery only starts here if the parent connection is already started; otherwise it
			// is left to the connection's own start.
			if (connection.isStarted()) {
				zConnection.startDelivery();
			}

			// Set last, so it is only true once every step above has succeeded; close() uses it to
			// choose which registry to leave.
			connectionBased = true;
		} catch (ESecurityPolicyViolation sp) {
			// Unlike the session-based constructor, the security error here is replaced by a
			// localized message naming the topic, without a linked exception.
			throw new javax.jms.JMSSecurityException(prAccessor
					.getString("NOT_AUTH_RECV")
					+ topic.getTopicName());
		} catch (EParameterIsNull e) {
			throw new javax.jms.JMSException(e.getMessage());
		} catch (EInvalidSubjectSyntax e) {
			throw new javax.jms.JMSException(e.getMessage());
		} catch (ENetworkFailure e) {
			throw new javax.jms.JMSException(e.getMessage());
		} catch (EUnusableConnection e) {
			throw new javax.jms.JMSException(e.getMessage());
		} catch (ParseException pex) {
			InvalidSelectorException ise = new InvalidSelectorException(pex
					.getMessage());
			ise.setLinkedException(pex);
			throw ise;
		} catch (TokenMgrError err) {
			throw new InvalidSelectorException(err.getMessage());
		} catch (EGeneralException gen) {
			throw new javax.jms.JMSException(gen.getMessage());
		}
	}

	/**
	 * Creates and registers a non-durable subscriber.
	 * 
	 * @param ses
	 *            a pointer to the TopicSession Object
	 * @param topic
	 *            Topic reference
	 * @throws JMSException
	 *             if there is internal problem creating a non-durable subscriber
	 */
	public TopicSubscriber(TopicSession ses, javax.jms.Topic topic)
			throws JMSException {
		// Defaults to no selector and noLocal false.
		this(ses, topic, null, (boolean) false);
	}

	/**
	 * Creates and registers a non-durable subscriber.
	 * 
	 * @param ses
	 *            a pointer to the TopicSession Object
	 * @param topic
	 *            Topic reference
	 * @param selectorStr
	 *            message selector applied to received messages
	 * @param noLocal
	 *            indicates if messages sent on the same connection should be
	 *            dropped.
	 * @throws JMSException
	 *             if there is internal problem creating a non-durable subscriber
	 */
	public TopicSubscriber(TopicSession ses, javax.jms.Topic topic, String selectorStr,
			boolean noLocal) throws JMSException {
		super(ses);
		this.connection = session.connection;
		// A topic whose name contains a hop, meaning a routed remote topic, is refused before any
		// subscription is made. A null topic passes this check and fails later in getTopicName().
		if (topic != null && DestinationNames.destinationContainsHop(topic)) {
			throw new InvalidDestinationException(prAccessor
					.getString("TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC"));
		}
		try {
			// The handler is created before anything can throw. The selector is parsed before
			// subscribing, so a bad selector leaves no subscription behind.
			messageHandler = new TopicMessageHandler(this);
			messageSelector = selectorStr;

			// Parse the messageSelector
			if (selectorStr != null) {
				java.io.StringReader in = new java.io.StringReader(selectorStr);
				selector = new progress.message.jclient.parser.Selector(in)
						.MessageSelector();
			}

			this.noLocal = noLocal;
			this.topic = topic;

			// Shares the session's handler instead of creating its own connection, so
			// connectionBased stays false.
			zHandler = session.zHandler;
			subscription = zHandler.getSession()
					.subscribe(topic.getTopicName());
			zHandler.bind(topic.getTopicName(), messageHandler);
			// Registered with the session only after subscribe and bind succeed.
			ses.addSubscriber(this);

		} catch (ParseException pex) {
			InvalidSelectorException ise = new InvalidSelectorException(pex
					.getMessage());
			ise.setLinkedException(pex);
			throw ise;
		} catch (TokenMgrError err) {
			throw new InvalidSelectorException(err.getMessage());
		} catch (ESecurityPolicyViolation sp) {
			JMSException jex = new javax.jms.JMSSecurityException(sp
					.getMessage());
			jex.setLinkedException(sp);
			throw jex;
		} catch (EParameterIsNull e) {
			JMSException jex = new javax.jms.JMSException(e.getMessage());
			jex.setLinkedException(e);
			throw jex;
		} catch (EInvalidSubjectSyntax e) {
			JMSException jex = new javax.jms.JMSException(e.getMessage());
			jex.setLinkedException(e);
			throw jex;
		} catch (ENetworkFailure e) {
			JMSException jex = new javax.jms.JMSException(e.getMessage());
			jex.setLinkedException(e);
			throw jex;
		} catch (EUnusableConnection e) {
			JMSException jex = new javax.jms.JMSException(e.getMessage());
			jex.setLinkedException(e);
			throw jex;
		} catch (EGeneralException gen) {
			JMSException jex = new javax.jms.JMSException(gen.getMessage());
			jex.setLinkedException(gen);
			throw jex;
		}
	}

	/**
	 * Acknowledges the envelope using the session's acknowledge mode.
	 * 
	 * @param env
	 *            Envelope which needs to be ack'd.
	 */
	void acknowledge(Envelope env) throws JMSException {
		acknowledge(env, session.getAcknowledgeMode());
	}

	/**
	 * Closes under closeLock. closing is set first, so the message handler stops queueing new
	 * messages for this subscriber.
	 */
	public void close() throws javax.jms.JMSException {
		synchronized (closeLock) {
			if (closing) return;
			closing = true;
			if (session != null) // a connection consumer's subscriber has none
				session.setCurrentConsumer(null);
			try {
				// For a session-based subscriber, its queued messages are handed back
				// unacknowledged so they can be redelivered.
				if (!connectionBased) {
					synchronized (getReceivedMessagesQueue()) {
						Message[] messages = getReceivedMessagesQueue()
								.removeAllMessages();

						// unack all
						for (int i = 0; i < messages.length; i++) {
							messages[i].getEnvelope().handlerDone(
									zHandler.isGuaranteed(), false);
						}

						// Wakes any receive() blocked on the queue so it can see closing and
						// return.
						getReceivedMessagesQueue().notifyAll();
					}
					((TopicSession) session).removeSubscriber(this);
				} else {
					connection.unregisterConnection(zConnection);
					((TopicConnection) connection)
							.removeTopicSubscriber(this);
				}
				// The subscription is cancelled and the handler unbound in both modes. zConnection
				// is non-null only for a connection-based subscriber, so only that one
				// disconnects.
				subscription.cancel();
				zHandler.unbind(topic.getTopicName(), messageHandler);

				if (zConnection != null) {
					zConnection.disconnect(false);
				}
			} catch (EParameterIsNull e) {
				JMSException jex = new javax.jms.JMSException(e.getMessage());
				jex.setLinkedException(e);
				throw jex;
			} catch (ENetworkFailure e) {
				JMSException jex = new javax.jms.JMSException(e.getMessage());
				jex.setLinkedException(e);
				throw jex;
			} catch (ESecurityPolicyViolation se) {
				JMSException jex = new javax.jms.JMSSecurityException(se
						.getMessage());
				jex.setLinkedException(se);
				throw jex;
			} catch (EGeneralException gen) {
				JMSException jex = new javax.jms.JMSException(gen.getMessage());
				jex.setLinkedException(gen);
				throw jex;
			}
		}

	}

	/**
	 * Gets the NoLocal attribute of the TopicSubscriber object
	 * 
	 * @return true if messages sent on the same connection are not delivered
	 *         to this subscriber.
	 */
	public boolean getNoLocal() throws javax.jms.JMSException {
		return noLocal;
	}

	/**
	 * Gets the Topic associated with this subscriber.
	 * 
	 * @return the topic associated with this subscriber
	 */
	public javax.jms.Topic getTopic() throws javax.jms.JMSException {
		return topic;
	}

	public javax.jms.Message receive() throws javax.jms.JMSException {
		// Receiving on a closed subscriber or session raises the session's closed exception
		// instead of blocking.
		if (isClosing() || session.isClosing()) {
			throw session.closedException();
		}
		return super.receive();
	}

	public javax.jms.Message receive(long timeout)
			throws javax.jms.JMSException {
		if (isClosing() || session.isClosing()) {
			throw session.closedException();
		}
		return super.receive(timeout);
	}

	public javax.jms.Message receiveNoWait() throws javax.jms.JMSException {
		if (isClosing() || session.isClosing()) {
			throw session.closedException();
		}
		return super.receiveNoWait();
	}
}
