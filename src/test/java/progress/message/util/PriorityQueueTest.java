/*
 * Tests PriorityQueue: higher priorities come out first, items within one level come out first in,
 * first out, and dequeueAtOrAbove and dequeue(int) take only from the levels they are given. The
 * last test checks that one level keeps its order while it grows and shrinks across hundreds of
 * items.
 */
package progress.message.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class PriorityQueueTest {

    private static PriorityQueue queue(String[] names, int[] prios) {
	PriorityQueue q = new PriorityQueue(13);
	for (int i = 0; i < names.length; i++)
	    q.enqueue(names[i], prios[i]);
	return q;
    }

    @Test
    public void higherPriorityFirstAndFifoWithinOne() {
	// Expected order: the two 12s in arrival order, then the 4, then the two 0s in arrival order.
	PriorityQueue q = queue(new String[] {"low1", "high1", "low2", "high2", "mid"}, new int[] {0, 12, 0, 12, 4});
	String[] order = {"high1", "high2", "mid", "low1", "low2"};
	for (int i = 0; i < order.length; i++)
	    assertEquals(order[i], q.dequeue());
	assertTrue(q.isEmpty());
	assertNull(q.dequeue());
    }

    @Test
    public void dequeueAtOrAboveLeavesLowerLevels() {
	PriorityQueue q = queue(new String[] {"p4", "p10", "p11"}, new int[] {4, 10, 11});
	assertEquals("p11", q.dequeueAtOrAbove(10));
	assertEquals("p10", q.dequeueAtOrAbove(10));
	// Nothing at 10 or above is left, yet p4 keeps the queue from being empty.
	assertNull(q.dequeueAtOrAbove(10));
	assertFalse(q.isEmpty());
	// dequeue(3) finds nothing even though p4 is queued, so it does not reach up to level 4.
	assertNull(q.dequeue(3));
	assertEquals("p4", q.dequeue(4));
	assertTrue(q.isEmpty());
    }

    @Test
    public void fifoHoldsWhenALevelGrowsAndShrinks() {
	PriorityQueue q = new PriorityQueue(2);
	for (int i = 0; i < 200; i++)
	    q.enqueue(Integer.valueOf(i), 1);
	// Taking 150 of 200 and then adding 100 more interleaves growth and removal within one level.
	// The remaining 150 must still come out in arrival order.
	for (int i = 0; i < 150; i++)
	    assertEquals(Integer.valueOf(i), q.dequeue());
	for (int i = 200; i < 300; i++)
	    q.enqueue(Integer.valueOf(i), 1);
	for (int i = 150; i < 300; i++)
	    assertEquals(Integer.valueOf(i), q.dequeue());
	assertTrue(q.isEmpty());
    }
}
