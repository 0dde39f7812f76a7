package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * MessageHandler for TopicSubscriber, which filters incoming messages and
 * queues them for the subscriber.
 */

class TopicMessageHandler implements IMessageHandler {

	/**
	 * TopicSubscriber for whom this TopicMessageHandler is dispatching
	 */
	private final TopicSubscriber subscriber;

	/**
	 * Constructor for TopicMessageHandler.
	 */
	TopicMessageHandler(TopicSubscriber subscriber) {
		this.subscriber = subscriber;
	}

	@Override
	public void handleMessage(progress.message.zclient.Session session, Envelope env) {
		// noLocal: drop messages that were sent on this subscriber's own connection
		if (subscriber.noLocal
				&& env.getBrokerID() == subscriber.session.connection
						.getBrokerID()) {
			long clientConnectionID = subscriber.session.connection
					.getConnectionId();
			// The top bits of the combined id are the sending connection; shifting off the low 16
			// bits leaves them to compare with this connection's id.
			if ((env.getConnectionAndLocalID() >> 16) == clientConnectionID) {
				try {
					// so that we don't receive it, acknowledge it.
					subscriber.acknowledge(env);

					// clean up all application data buffers.
					subscriber.discardEnvelope(env);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return;
			}
		}

		Message msg = null;

		try {

			msg = subscriber.createMessage(env);
			if ((subscriber.selector == null)
					|| (subscriber.selector.match(msg))) {
				// The queue is locked while checking closing, so close() cannot drain the queue
				// between the check and the enqueue.
				synchronized (subscriber.getReceivedMessagesQueue()) {
					if (!subscriber.isClosing()) {
						// Ok add the message to the sub's queue
						subscriber.getReceivedMessagesQueue().receiveMessage(
								msg);
					} else {
						// A message that arrives during close is handed back unacknowledged
						// instead of being queued.
						env.handlerDone(subscriber.zHandler.isGuaranteed(),
								false);
					}
				}
			} else {
				// the selector does not match: acknowledge and discard it
				try {
					subscriber.acknowledge(env);
					subscriber.discardEnvelope(env);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (JMSException ex) {
			// a message that can't be converted is acknowledged and discarded
			ex.printStackTrace();
			try {
				subscriber.acknowledge(env);
				subscriber.discardEnvelope(env);
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		}
	}

}
