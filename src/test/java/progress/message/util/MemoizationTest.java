/*
 * Checks Memoization with a capacity of 2 over an IntVectorTable. Evicting the least recently used
 * entry drops it from the backing table too. clearLRUStack removes every cached entry from the
 * table, and a capacity of 0 stores nothing.
 */
package progress.message.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class MemoizationTest {

    static final int[] A = {1}, B = {2}, C = {3};

    @Test
    public void evictsLeastRecentlyUsed() {
        IntVectorTable table = new IntVectorTable();
        Memoization cache = new Memoization(table, 2);
        cache.put(A, "a", "a");
        cache.put(B, "b", "b");
        // Reading A makes it the most recent, so storing C evicts B rather than A.
        assertEquals("a", cache.get(A, "a", false));
        // put returns the value it stored.
        assertEquals("c", cache.put(C, "c", "c"));
        assertNull(cache.get(B, "b", false));
        assertNull(table.get(B, "b", false));
        assertEquals("a", cache.get(A, "a", false));
        cache.clearLRUStack();
        assertNull(table.get(A, "a", false));
        assertNull(table.get(C, "c", false));
        // With capacity 0, put returns null instead of the value.
        assertNull(new Memoization(table, 0).put(A, "a", "a"));
    }
}
