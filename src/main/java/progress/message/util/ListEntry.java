/*
 * Pairs an object with a ListNode reference in two package-visible fields.
 */
package progress.message.util;

class ListEntry {
	Object obj = null;
	ListNode node = null;
	
	ListEntry(Object obj, ListNode node) {
		this.obj = obj;
		this.node = node;
	}
}
