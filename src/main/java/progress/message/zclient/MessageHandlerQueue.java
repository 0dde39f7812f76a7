package progress.message.zclient;

import java.util.LinkedList;

/**
 * The envelopes waiting for a message handler's worker, each with the recipient it goes to.
 */
final class MessageHandlerQueue
{
    private final LinkedList items = new LinkedList();

    synchronized void addElement(Envelope env, IMessageHandler recipient)
    {
        items.addLast(new Object[] { env, recipient });
        // This wakes a worker waiting in next.
        notifyAll();
    }

    /**
     * Waits for the next item: { envelope, recipient }.
     */
    synchronized Object[] next() throws InterruptedException
    {
        // The loop re-checks after every wake-up, and items come out in the order they were added.
        while (items.isEmpty())
            wait();
        return (Object[]) items.removeFirst();
    }
}
