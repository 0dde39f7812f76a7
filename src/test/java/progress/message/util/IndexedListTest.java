/*
 * Tests IndexedList: keyed lookup through get, insertion-ordered enumeration through elements, and
 * removal. appendNoDup ignores a key that is already present. remove returns the removed node,
 * whose obj field holds the value, or null when the key is absent. walk concatenates the elements
 * in enumeration order.
 */
package progress.message.util;

import static org.junit.Assert.*;

import java.util.Enumeration;

import org.junit.Test;

public class IndexedListTest {

    private static String walk(IndexedList l) {
	StringBuffer sb = new StringBuffer();
	for (Enumeration e = l.elements(); e.hasMoreElements(); )
	    sb.append(e.nextElement());
	return sb.toString();
    }

    @Test
    public void lookupIgnoresDuplicateKeys() {
	IndexedList l = new IndexedList();
	l.appendNoDup(7, "a");
	l.appendNoDup(9, "b");
	// Key 7 is already present, so "c" neither replaces "a" nor gets appended.
	l.appendNoDup(7, "c");
	assertEquals("a", l.get(7));
	assertEquals("b", l.get(9));
	assertNull(l.get(8));
	assertEquals("ab", walk(l));
    }

    @Test
    public void removeUnlinksHeadMiddleAndLast() {
	IndexedList l = new IndexedList();
	for (int i = 1; i <= 4; i++)
	    l.appendNoDup(i, "n" + i);
	assertEquals("n1", l.remove(1).obj);
	assertEquals("n3", l.remove(3).obj);
	// A second removal of the same key finds nothing and returns null.
	assertNull(l.remove(3));
	assertNull(l.get(3));
	assertEquals("n2n4", walk(l));
	l.remove(2);
	l.remove(4);
	assertEquals("", walk(l));
	// Once the list has been emptied, appending starts it again with the new node alone.
	l.appendNoDup(5, "n5");
	assertEquals("n5", walk(l));
    }
}
