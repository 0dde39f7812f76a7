package progress.message.util;

/**
 * A queue with numPriorities levels, 0 the lowest. Higher levels leave first, and each level is
 * FIFO.
 */
public class PriorityQueue {
    protected int numPriorities;
    private Queue[] queues;

    public PriorityQueue(int numPriorities) {
	this.numPriorities = numPriorities;
	queues = new Queue[numPriorities];
	for (int i = 0; i < numPriorities; i++)
	    queues[i] = new Queue();
    }

    public synchronized void enqueue(Object obj, int priority) {
	// A priority outside 0 to numPriorities-1 throws ArrayIndexOutOfBoundsException.
	queues[priority].enqueue(obj);
    }

    /**
     * The oldest object of the highest priority, or null when the queue is empty.
     */
    public synchronized Object dequeue() {
	return dequeueAtOrAbove(0);
    }

    /**
     * The oldest object of exactly this priority, or null when that level is empty.
     */
    public synchronized Object dequeue(int priority) {
	return queues[priority].isEmpty() ? null : queues[priority].dequeue();
    }

    /**
     * The oldest object of the highest priority that is at least this one, or null.
     */
    public synchronized Object dequeueAtOrAbove(int priority) {
	// Example with three levels: with objects at 0 and 2, dequeueAtOrAbove(1) returns the one at
	// 2; with only level 0 filled it returns null.
	for (int i = numPriorities - 1; i >= priority; i--)
	    if (!queues[i].isEmpty())
		return queues[i].dequeue();
	return null;
    }

    public synchronized boolean isEmpty() {
	for (int i = 0; i < numPriorities; i++)
	    if (!queues[i].isEmpty())
		return false;
	return true;
    }
}
