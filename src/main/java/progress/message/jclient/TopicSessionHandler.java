package progress.message.jclient;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/**
 * A TopicSessionHandler is a dummy handler for a TopicSession; it does
 * nothing with the messages it receives.
 */
class TopicSessionHandler extends MessageHandler
{
    /**
     * The TopicSession which we are handling messages for.
     */
    private final TopicSession topicSession;


    /**
     * TopicSessionHandler Constructor.
     */
    TopicSessionHandler(TopicSession topicSession)
    {
        super();
        // The session is kept only as a reference; handleMessage never reads it, so every envelope
        // delivered here is dropped without acknowledgement or release.
        this.topicSession = topicSession;
    }

    /**
     * Handle a received message.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope envelope)
    {
    }
}
