package progress.message.zclient;

/**
 * Receives the envelopes delivered to a message handler.
 */
public interface IMessageHandler
{
    /**
     * MessageHandler calls this from its single worker thread, passing its own session.
     */
    public void handleMessage(Session session, Envelope envelope);
}
