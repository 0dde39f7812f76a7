package progress.message.util;

/**
 * A node of a circular doubly linked list; a lone node links to itself.
 */
public class ListNode {
	public Object obj = null;
	/**
	 * Links are package-private, so only classes of this package relink nodes.
	 */
	ListNode next = this;
	ListNode prev = this;

	ListNode(Object obj) {
		this.obj = obj;
	}

	public ListNode next() {
		return next;
	}
}
