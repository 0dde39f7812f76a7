package progress.message.util;

import java.util.Enumeration;

/**
 * A list in insertion order whose entries are also found by a long key.
 */
public class IndexedList {
	private LongHashTable index = new LongHashTable();
	private ListNode head = null;

	/**
	 * Appends obj at the end, unless key is already in the list.
	 */
	public synchronized void appendNoDup(long key, Object obj) {
		// A duplicate key leaves the list and the first object as they are.
		if (index.get(key) != null)
			return;
		ListNode node = new ListNode(obj);
		if (head == null)
			head = node;
		else {
			// Linking in before head puts the node at the tail of the circular list.
			node.next = head;
			node.prev = head.prev;
			head.prev.next = node;
			head.prev = node;
		}
		// The entry keeps the node, so remove unlinks it without a scan.
		index.put(key, new ListEntry(obj, node));
	}

	public synchronized Object get(long key) {
		ListEntry entry = (ListEntry)index.get(key);
		return entry == null ? null : entry.obj;
	}

	/**
	 * Unlinks the entry of key and returns its node, or null when key is not in the list.
	 */
	public synchronized ListNode remove(long key) {
		ListEntry entry = (ListEntry)index.remove(key);
		if (entry == null)
			return null;
		ListNode node = entry.node;
		// A node linked to itself is the only one, so the list becomes empty.
		if (node.next == node)
			head = null;
		else {
			node.prev.next = node.next;
			node.next.prev = node.prev;
			// Removing the head moves it to the next node, keeping insertion order.
			if (head == node)
				head = node.next;
		}
		return node;
	}

	public synchronized Enumeration elements() {
		return new CircularListEnumeration(head, head);
	}
}
