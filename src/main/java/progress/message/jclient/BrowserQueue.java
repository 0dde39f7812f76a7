package progress.message.jclient;

/**
 * A queue of messages for a QueueBrowser.
 */
class BrowserQueue extends progress.message.util.Queue
{

    /**
     * The QueueBrowser that this queue is for.
     */
    private final QueueBrowser browser;


    /**
     * BrowserQueue Constructor.
     */
    BrowserQueue(QueueBrowser browser)
    {
        super();
        // The browser is kept so nextMessage can tell a close from a spurious wake-up.
        this.browser = browser;
    }

    /**
     * Waits at most once, so a wake-up that brings no message, such as end of browse, returns
     * false before the timeout.
     */
    public synchronized boolean anyMessage(long timeout)
    {
        if (isEmpty())
        {
            try { wait(timeout); }
            catch (InterruptedException e) { throw new InternalError(); }
        }
        if (isEmpty())
            return(false);
        return(true);
    }

    public synchronized Message nextMessage()
    {	
	// Loops after each wake-up and returns null once the queue is empty and the browse has ended
	// or the browser is closed.
	while (true) 
        {
	    if (!isEmpty()) 
		return (Message)dequeue();
	    if (QueueBrowser.isEnumerationEnded(browser))
		return null;

	    try { wait(); }
	    catch (InterruptedException e) { throw new InternalError(); }

	    if (browser.isClosed())
		return null;
	}
    }

    public synchronized Message nextMessage(long timeout)
    {
	// A single timed wait; null covers both a timeout and a wake-up without a message.
	if (isEmpty()) 
        {
	    try { wait(timeout); }
	    catch (InterruptedException e) { throw new InternalError(); }
	}

	if (isEmpty())   /* check for timeout or close */
	    return null;

	return (Message)dequeue();
    }

    public synchronized Message nextMessageIfAny()
    {
        if (isEmpty())
            return(null);
        return (Message)dequeue();
    }
	
    /*
     * notify blocked waiters in response to END-OF-QUEUE 
     */

    public synchronized void receiveEndOfBrowse()
    {
        // every waiter wakes and sees the end
        notifyAll();
    }

    /**
     * notify a blocked waiter that a message has arrived 
     */
    public synchronized void receiveMessage(Message message)
    {
        enqueue(message);
        notify();
    }

    public synchronized void removeAllMessages()
    {
	// The size is captured first so exactly the messages present now are removed.
	int sz = size();

	for (int i = 0; i < sz; i++)
	    dequeue();
    }
}
