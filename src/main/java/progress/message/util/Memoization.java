package progress.message.util;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps at most maxEntries values in an IntVectorTable; past that the least recently used entry
 * leaves the table.
 */
public class Memoization {

    private IntVectorTable table;
    private int maxEntries;
    private LinkedHashMap lruStack;

    public Memoization(IntVectorTable table, int maxEntries) {
	this.table = table;
	this.maxEntries = maxEntries;
	// Access order: a get moves the entry to the youngest end, so the eldest is the least recently
	// used.
	lruStack = new LinkedHashMap(16, 0.75f, true) {
	    protected boolean removeEldestEntry(Map.Entry eldest) {
		// Example with maxEntries 2: put A, put B, get A, put C evicts B.
		if (size() <= Memoization.this.maxEntries)
		    return false;
		// The evicted entry also leaves the table, so the two stay in step.
		Memoization.this.remove(eldest);
		return true;
	    }
	};
    }

    /**
     * An entry's key is its vector and subject; its value the vector the table holds.
     */
    private static List key(int[] matchVector, String subject) {
	return Arrays.asList(new Object[] {IntBuffer.wrap(matchVector), subject});
    }

    private void remove(Map.Entry e) {
	table.remove((int[]) e.getValue(), (String) ((List) e.getKey()).get(1));
    }

    public Object get(int[] matchVector, String subject, boolean collisionOK) {
	Object value = table.get(matchVector, subject, collisionOK);
	// Only hits refresh recency.
	if (value != null)
	    lruStack.get(key(matchVector, subject));
	return value;
    }

    /**
     * Returns the value, or null when nothing can be stored.
     */
    public Object put(int[] matchVector, Object value, String subject) {
	if (maxEntries < 1)
	    return null;
	// The copy is both the table key and the stored value, so later changes to the caller's array
	// touch neither.
	int[] v = (int[]) matchVector.clone();
	table.put(v, value, subject);
	lruStack.put(key(v, subject), v);
	return value;
    }

    /**
     * Takes every entry of this cache out of the table.
     */
    public void clearLRUStack() {
	Iterator i = lruStack.entrySet().iterator();
	while (i.hasNext())
	    remove((Map.Entry) i.next());
	lruStack.clear();
    }

    public int getMaxEntries() {
	return maxEntries;
    }
}
