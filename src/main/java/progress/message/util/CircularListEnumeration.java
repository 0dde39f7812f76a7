/*
 * Walks a ring of ListNode objects from the current node through next(), returning each node's
 * obj, and ends when the walk gets back to startNode.
 */
package progress.message.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class CircularListEnumeration implements Enumeration {
	private ListNode startNode = null;
	private ListNode currentNode = null;
	
	/**
	 * A null current gives an empty enumeration.
	 */
	CircularListEnumeration(ListNode current, ListNode start) {
		startNode = start;
		currentNode = current;
	}
	
	public boolean hasMoreElements() {
		return currentNode != null;
	}
	
	public Object nextElement() {
			if (currentNode == null)
				throw new NoSuchElementException();
			Object obj = currentNode.obj;
			currentNode = currentNode.next();
			// stop once the list has wrapped around to the start node
			if (currentNode == startNode)
				currentNode = null;
			return obj;
	}
}
