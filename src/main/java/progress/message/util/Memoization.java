package progress.message.util;

import java.nio.IntBuffer;
import java.util.Arrays;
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
    private LinkedHashMap<List<Object>, int[]> lruStack;

    public Memoization(IntVectorTable table, int maxEntries) {
	this.table = table;
	this.maxEntries = maxEntries;
	lruStack = new LinkedHashMap<List<Object>, int[]>(16, 0.75f, true) {
	    protected boolean removeEldestEntry(Map.Entry<List<Object>, int[]> eldest) {
		if (size() <= Memoization.this.maxEntries)
		    return false;
		Memoization.this.table.remove(eldest.getValue(), (String) eldest.getKey().get(1));
		return true;
	    }
	};
    }

    public Object get(int[] matchVector, String subject, boolean collisionOK) {
	Object value = table.get(matchVector, subject, collisionOK);
	if (value != null)
	    lruStack.get(Arrays.asList(IntBuffer.wrap(matchVector), subject));
	return value;
    }

    /**
     * Returns the value, or null when nothing can be stored.
     */
    public Object put(int[] matchVector, Object value, String subject) {
	if (maxEntries < 1)
	    return null;
	int[] v = matchVector.clone();
	table.put(v, value, subject);
	lruStack.put(Arrays.asList(IntBuffer.wrap(v), subject), v);
	return value;
    }

    /**
     * Takes every entry of this cache out of the table.
     */
    public void clearLRUStack() {
	for (Map.Entry<List<Object>, int[]> e : lruStack.entrySet())
	    table.remove(e.getValue(), (String) e.getKey().get(1));
	lruStack.clear();
    }

    public int getMaxEntries() {
	return maxEntries;
    }
}
