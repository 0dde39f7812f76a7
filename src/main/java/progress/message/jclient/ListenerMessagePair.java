package progress.message.jclient;

import javax.jms.MessageListener;

/**
 * A Pair of a MessageListener and Message.
 */
final class ListenerMessagePair 
{
    /**
     * A MessageListener.
     */
    MessageListener listener;
    /**
     * A Message.
     */
    Message message;

    /**
     * Constructor.
     */
    ListenerMessagePair(MessageListener listener, Message message) 
    {
	// Both fields stay mutable and may be null; nothing is checked here.
	this.listener = listener;
	this.message = message;
    }
}
