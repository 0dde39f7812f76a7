package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Base of the tree nodes; each node type overrides eval.
 */
public class SimpleNode implements Node {
    protected Node parent;
    protected Node[] children;
    protected int id;

    public SimpleNode(int i) {
	id = i;
    }

    /**
     * The parser argument is not kept.
     */
    public SimpleNode(Selector p, int i) {
	this(i);
    }

    public void jjtOpen() {
    }

    public void jjtClose() {
    }

    public void jjtSetParent(Node n) {
	parent = n;
    }

    public Node jjtGetParent() {
	return parent;
    }

    /**
     * TreeState adds children from the highest index down. The first call therefore sizes the
     * array, and later calls only fill lower slots.
     */
    public void jjtAddChild(Node n, int i) {
	if (children == null) {
	    children = new Node[i + 1];
	} else if (i >= children.length) {
	    Node c[] = new Node[i + 1];
	    System.arraycopy(children, 0, c, 0, children.length);
	    children = c;
	}
	children[i] = n;
    }

    public Node jjtGetChild(int i) {
	return children[i];
    }

    public int jjtGetNumChildren() {
	// This is the array length, so a slot not yet filled still counts.
	return (children == null) ? 0 : children.length;
    }

    /**
     * Value of the node for the message; null stands for unknown.
     */
    public Object eval(Message msg) throws JMSException {
	// Node types without their own eval are always unknown.
	return null;
    }

    public String toString() {
	return SelectorTreeConstants.jjtNodeName[id];
    }

    public String toString(String prefix) {
	return prefix + toString();
    }

    /**
     * Prints the node, then its children one step further indented.
     */
    public void dump(String prefix) {
	System.out.println(toString(prefix));
	// Each level is indented one more space: the root at column 0, its children at 1.
	for (int i = 0; i < jjtGetNumChildren(); ++i)
	    ((SimpleNode)children[i]).dump(prefix + " ");
    }
}
