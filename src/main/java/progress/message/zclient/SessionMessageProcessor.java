/*
 * Worker thread that asks its handler for the next work item under its own worker index, yielding
 * after each, until it is interrupted.
 */
package progress.message.zclient;

/**
 * <code>SessionMessageProcessor</code>
 * 
 * Worker thread that processes the work items of a message handler
 * until it is interrupted.
 * 
 */

final class SessionMessageProcessor extends DebugThread
{
    private MessageHandler handler;
    int workerIndex;
    
    public SessionMessageProcessor(MessageHandler handler, int index, String qName)
    {
	super("SessionMessageProcessor " + index + ": " + qName);

	this.handler = handler;
	workerIndex = index;
    }

    public void threadMain()
    {
	if (DEBUG)
	    debug("starting");
	
	if (SessionConfig.DEBUG)
	{
	    System.out.println("handler = " + handler);
	    System.out.println("message box = " + handler.getMessageQueue());
	}

	// The loop ends when the interrupt flag is set between items, or when doNextWorkItem throws
	// InterruptedException.
	while (!Thread.interrupted())
	{
	    try
	    {
		handler.doNextWorkItem(workerIndex);
		Thread.yield();
	    }
	    catch (InterruptedException e)
	    {
		break;
	    }
	}
    }
}
