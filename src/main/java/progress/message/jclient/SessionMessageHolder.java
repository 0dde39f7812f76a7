package progress.message.jclient;

/**
 * Something that can hold a message that belongs to a Session.
 */
class SessionMessageHolder
{
    /**
     * The Session that this SessionMessageHolder is associated with.
     */
    private final Session session;
    /**
     * The current message in process.
     */
    Message currentMessage;


    /**
     * SessionMessageHolder Constructor.
     */
    SessionMessageHolder(Session session)
    {
	// The session is stored only; no shown method of this class reads it.
	this.session = session;
	currentMessage = null;
    }

    /**
     * Obtain the current message.
     * @return The current message
     */
    Message getCurrentMessage()
    {
	// May be null before the first set or after a null is set.
	return currentMessage;
    }

    /**
     * Set the current message being processed.
     * @param sm The current message
     */
    void setCurrentMessage(Message sm)
    {
	currentMessage = sm;
    }
}
