/*
 * Boxes each long key with Long.valueOf before using the Hashtable, so equal long values find the
 * same entry, and each call is synchronized by Hashtable.
 */
package progress.message.util;

import java.util.Hashtable;

/**
 * A Hashtable keyed by long values.
 */
public class LongHashTable {
    private Hashtable table = new Hashtable();

    public Object get(long key) {
	return table.get(Long.valueOf(key));
    }

    public Object put(long key, Object value) {
	return table.put(Long.valueOf(key), value);
    }

    public Object remove(long key) {
	return table.remove(Long.valueOf(key));
    }
}
