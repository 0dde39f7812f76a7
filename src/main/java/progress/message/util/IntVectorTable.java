package progress.message.util;

import java.nio.IntBuffer;
import java.util.HashMap;

/**
 * Maps a subject's match vector and its text to a value. Subjects whose vectors collide share a
 * bucket and are told apart by their text, unless the caller accepts a collision.
 */
public class IntVectorTable {

    private HashMap table = new HashMap();

    /**
     * With collisionOK, a value stored under the same vector but another subject is accepted.
     */
    public synchronized Object get(int[] matchVector, String subject, boolean collisionOK) {
	// IntBuffer compares and hashes by content, so equal vectors find the same bucket.
	HashMap bucket = (HashMap) table.get(IntBuffer.wrap(matchVector));
	if (bucket == null)
	    return null;
	Object value = bucket.get(subject);
	if ((value == null) && collisionOK && !bucket.isEmpty())
	    value = bucket.values().iterator().next();
	return value;
    }

    public synchronized Object put(int[] matchVector, Object value, String subject) {
	// The key is a copy, so later changes to the caller's array don't move the entry; lookups need
	// no copy.
	IntBuffer key = IntBuffer.wrap((int[]) matchVector.clone());
	HashMap bucket = (HashMap) table.get(key);
	if (bucket == null) {
	    bucket = new HashMap();
	    table.put(key, bucket);
	}
	return bucket.put(subject, value);
    }

    public synchronized Object remove(int[] matchVector, String subject) {
	IntBuffer key = IntBuffer.wrap(matchVector);
	HashMap bucket = (HashMap) table.get(key);
	if (bucket == null)
	    return null;
	Object value = bucket.remove(subject);
	// An empty bucket is dropped, so a stored vector always has at least one subject.
	if (bucket.isEmpty())
	    table.remove(key);
	return value;
    }
}
