package progress.message.zclient;

/**
 * Limits the minimum priority of a guaranteed message that can be enqueued
 * on a send queue manager.
 */

final class PriorityQuencher implements IQuencher
{
    private final SendQueueManager connectionEntry;

    PriorityQuencher(SendQueueManager entry)
    {
        connectionEntry = entry;
    }

    /**
     * Only the minimum enqueue priority for guaranteed messages is limited. The value goes
     * straight to the send queue manager.
     */
    public void setMinEnqueuePriority(int priority)
    {
        connectionEntry.setMinGuarEnqueuePriority(priority);
    }
}
