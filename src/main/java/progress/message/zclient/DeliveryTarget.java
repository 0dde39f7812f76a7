/*
 * Delivers the envelopes matched for one handler and recipient pair by queueing them on the
 * handler's message queue, tagged with the handler's guaranteed flag. A match counter rises and
 * falls through acquireMatch and releaseMatch. deliverOnChange remembers the last priority it
 * delivered at.
 */
package progress.message.zclient;

/**
 * DeliveryTarget pairs a message handler with the recipient that its
 * matched envelopes are queued for.
 */

final class DeliveryTarget implements ISubjectMatchObject
{
    private MessageHandler  handler;
    private IMessageHandler recipient;
    private MessageHandlerQueue messageQueue;

    private int matchCount;
    private int lastPriority;
    
    DeliveryTarget(MessageHandler handler, IMessageHandler recipient)
    {
	this.handler = handler;
	this.recipient = recipient;
	// The queue is fetched once here, so later deliveries go to this queue and not to one the
	// handler returns afterwards.
	messageQueue = handler.getMessageQueue();
    }

    int releaseMatch()
    {
        return --matchCount;
    }

    public final void doneMatch(SearchResults r, boolean localError)
    {
    }

    public boolean equals(Object o)
    {
	if (!(o instanceof DeliveryTarget))
	    return false;
	DeliveryTarget other = (DeliveryTarget)o;
	return other.handler.equals(handler) &&
	    other.recipient.equals(recipient);
    }

    MessageHandler getHandler()
    {
	return handler;
    }
    
    IMessageHandler getRecipient()
    {
	return recipient;
    }

    int acquireMatch()
    {
        return ++matchCount;
    }

    public final boolean localEffect()
    {
	return true;
    }

    void deliverEnvelope(Envelope env)
    {
	boolean msgGuaranteed = handler.isGuaranteed();
	// A non-guaranteed handler drops an envelope only when it is both a duplicate and a successor.
	if (!msgGuaranteed && env.isDuplicate() && env.isSuccessor())
	    return;
	env.setGuaranteed(msgGuaranteed);
	
	messageQueue.addElement(env, recipient);
    }


    // Delivers only when the priority differs from the last one seen
    void deliverOnChange(Envelope env, int priority)
    {
	// lastPriority starts at 0, so a first call with priority 0 delivers nothing; calls at 3, 3, 5
	// deliver the first and third.
	if(priority != lastPriority)
	{
	    deliverEnvelope(env);
	    lastPriority = priority;
	}
    }

    public final void prefixMatch(SearchResults results)
    {
    }
}
