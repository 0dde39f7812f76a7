package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.SessionConfig;

/**
 * Message Handler for a Session object. Closes the session when a
 * transaction idle timeout notice arrives.
 */

class IdleTimeoutHandler implements IMessageHandler {
	/**
	 * Session for whom this MessageHandler is dispatching
	 */
	private final Session session;

	IdleTimeoutHandler(Session session) {
		this.session = session;
	}

	@Override
	public void handleMessage(progress.message.zclient.Session session1,
			Envelope env) {
		// Any subject other than the idle-timeout notice is ignored, but it is still released
		// below.
		if (env.getMessage().getSubject().equals(
				"$SYS.TRANSACTION.IDLE_TIMEOUT")) {
			try {
				if (!session.isClosing()) {

					// The flag is set before close(), so close can tell that the close came from
					// the idle timeout.
					session.idleTimedOut = true;
					session.close();

				}
			} catch (JMSException ex) {
				if (SessionConfig.DEBUG)
					ex.printStackTrace();
			}
		}
		// Runs for every envelope, including ignored ones, so none is left held by the handler.
		env.handlerDone(session.zHandler.isGuaranteed(), false);
	}
}
