package progress.message.util;

import java.util.NoSuchElementException;

/**
 * This class implements a simple FIFO Queue backed by a circular array.
 * As needed, the Queue will grow to accommodate new elements.
 * <p>
 * Once the array has grown beyond 50 slots the queue becomes compactable:
 * when the element count drops below the resize threshold, the elements
 * are copied into a smaller array so that the head index is zero again.
 */
public class Queue {

    /**
     * Circular buffer. head == tail means empty, so enqueue and prepend grow as soon as they fill
     * the last free slot, and one slot is always free between calls.
     */
    protected Object elements[];
    protected int head = 0,
	tail = 0,     // points to free slot and points always one element after
		      // the element at the tail of the queue
	count = 0,    // the count of elements in the queue
	resizeThreshold = 0;

    protected boolean compactable = false;

    public Queue() {
	// Four slots with threshold 2, so compact() can shrink a grown queue once fewer than 2
	// elements remain.
	elements = new Object[4];
	resizeThreshold = 2;
    }

    public Queue(int initialSize) {
	// A non-positive size falls back to the default of four slots.
	if (initialSize < 1)
		initialSize = 4;
	elements = new Object[initialSize];
	resizeThreshold = (int) (0 * elements.length); // no compaction before the first grow
    }

    // note that we make NO attempt here to
    // insure that this queue does not contain a given element more than once
    // clients need to be aware of this limitation
    public boolean contains(Object o) {
	// Walks from head to tail, wrapping at the array end. It calls o.equals, so o must not be
	// null.
	int i = head;
	while ((i < elements.length) && (i != tail)) {
	    if (o.equals(elements[i]))
			return true;
	    i++;
	    if (i == elements.length)
			i = 0;
	}
	return false;
    }

    /**
     * Only runs while compactable is set. The new size is the threshold plus 4, or plus 5 when the
     * threshold is odd, so it is always even.
     */
    private void compact() {

	// no compact if count is above resize threshold

	if (count >= resizeThreshold)
		return;

	int newSize;

	// odd number?

	if ((resizeThreshold % 2) > 0)

		// make it even

		newSize = resizeThreshold + 5;
	else
		newSize = resizeThreshold + 4;

	// Example: a 64-slot array has threshold 32. Compacting gives 36 slots and a new threshold of
	// 18.
	resizeThreshold = (int) (0.5 * newSize);

	Object compactedQueue[] = new Object[newSize];

	int ndx = 0;
	// Copies head to the array end first, then the wrapped part from 0, which keeps FIFO order in
	// the new array.
	for (int j = head; j < elements.length; j++) {
	    if (elements[j] != null) {
			compactedQueue[ndx] = elements[j];ndx++;elements[j] = null;
	    }
	}
	int k = count - ndx;
	if (k > 0) {
	    for (int y = 0; y < k; y++) {
			if (elements[y] != null) {
				compactedQueue[ndx] = elements[y];ndx++;elements[y] = null;
			}
	    }
	}
	// After copying, the elements start at index 0 and tail is the first free slot.
	elements = compactedQueue;head = 0;tail = ndx;// set the next free element

        // At 50 slots or fewer compaction stops, until grow() goes past 50 again.
        if (elements.length <= 50)
           compactable = false;
}

// NoSuchElementException is a RuntimeException, so
// we can still omit it from caller's throws list

    public Object dequeue() throws NoSuchElementException {
	if (head == tail)
			throw new NoSuchElementException("Queue:dequeue");
	Object o = elements[head];
	// Clears the slot so the array no longer holds the removed element.
	elements[head++] = null;
	count--;
	if (head == elements.length)
	    head = 0;
        // Compaction is checked on every removal once the array has grown past 50 slots.
        if (compactable)
           compact();
	return o;
    }

    /**
     * Removes the last element only if it equals checker. Otherwise tail is restored, the queue is
     * unchanged and null is returned.
     */
    public Object dequeueFromEnd(Object checker)
	throws NoSuchElementException {
	if (head == tail) // empty
		{
		throw new NoSuchElementException("Queue:dequeue");
	    }

	// Wraps tail to the array end so the pre-decrement reads the last slot.
	if (tail == 0)
		tail = elements.length;

	Object o = elements[--tail];

	if (!o.equals(checker)) {
		// Undoes the decrement, wrapping back to 0 if tail was at the end.
		tail++;
		if (tail == elements.length)
			tail = 0;
		return null;
	    }

	elements[tail] = null;
	count--;

        if (compactable)
           compact();

	return o;
    }

    public Object enqueue(Object o) {

	// Writes into the free slot at tail. If tail then meets head the array is full and grows at
	// once.
	elements[tail++] = o;
	count++;
	if (tail == elements.length) {
	    tail = 0;
	}
	if (head == tail) {
	    grow();
	}
	return o;
    }

    private void grow() {

// double the array and,
// copy all the way from the beginning to the end
// then adjust the head and the tail pointers

	int prevSize = elements.length;
	int newSize = prevSize * 2;
	Object grów[] = new Object[newSize];
	// Example: 4 slots, head = tail = 2. Slots 2..3 stay in place, slots 0..1 move to 4..5, and
	// tail becomes 6.
	System.arraycopy(elements, head, grów, head, prevSize - head);

	System.arraycopy(elements, 0, grów, prevSize, tail);
	// tail + prevSize to adjust the tail pointer since we copied to the
	// right in the array
	tail = tail + prevSize;
	elements = grów;
    if (elements.length > 50)
       compactable = true;
	// The threshold is half the new length, e.g. 64 slots gives 32.
	resizeThreshold = (int) (0.5 * elements.length);
    }

    public boolean isEmpty() {
	return head == tail;
    }

    public Object prepend(Object item) {

	// Steps head back one slot, wrapping to the last index below 0.
	head--;

	if (head < 0)
		head = elements.length - 1;
	elements[head] = item;
	count++;
	if (head == tail) {
	    grow();
	}
	return item;
    }

    public int size() {
	// Wrapped case: length 8, head 6, tail 2 gives 2 + 2 = 4 elements.
	return head <= tail ? tail - head : (elements.length - head) + tail;
    }

    public String toString() {
	int i = head;
	int y = 0;
	// When wrapped, prints head to the array end, then 0 to tail. Each element's toString is
	// called, so no slot in range may be null.
	int n = head <= tail ? tail : elements.length;
	String s = "[";
	while (i < n) {
	    s = new StringBuffer(String.valueOf(s)).append(" ").append(elements[i++].toString()).toString();
	}
	if (n == elements.length) {
	    while (y < tail) {
		s = new StringBuffer(String.valueOf(s)).append(" ").append(elements[y++].toString()).toString();
	    }
	}
	if (head != tail) {
	    s = new StringBuffer(String.valueOf(s)).append(" ").toString();
	}
	s = new StringBuffer(String.valueOf(s)).append("]").toString();
	return s;
    }

}
