package progress.message.zclient;

/**
 * Told the lowest priority that may still be enqueued.
 */
public interface IQuencher
{
    /**
     * Priorities below the given value are no longer to be enqueued.
     */
    public void setMinEnqueuePriority(int priority);
}
