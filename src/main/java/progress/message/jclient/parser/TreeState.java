package progress.message.jclient.parser;

import java.util.Stack;

/**
 * The stack on which Selector builds the tree: a node closed in a scope takes the nodes pushed
 * since the scope opened (or the given number of them) as its children.
 */
class TreeState {
    private Stack nodes = new Stack();
    private Stack marks = new Stack();
    /**
     * mk is the node count when the current scope opened; marks holds the counts of the enclosing
     * scopes.
     */
    private int mk = 0;

    void reset() {
	nodes.removeAllElements();
	marks.removeAllElements();
	mk = 0;
    }

    Node popNode() {
	// Popping below the mark leaves the current scope, so the enclosing scope's mark comes back.
	if (nodes.size() - 1 < mk)
	    mk = ((Integer) marks.pop()).intValue();
	return (Node) nodes.pop();
    }

    /**
     * Discards every node pushed in the scope, then closes the scope.
     */
    void clearNodeScope(Node n) {
	while (nodes.size() > mk)
	    popNode();
	mk = ((Integer) marks.pop()).intValue();
    }

    void openNodeScope(Node n) {
	marks.push(Integer.valueOf(mk));
	mk = nodes.size();
	n.jjtOpen();
    }

    void closeNodeScopeWithArity(Node n, int num) {
	mk = ((Integer) marks.pop()).intValue();
	// Children are popped last first into index num-1 down to 0, so push order is kept: A, B, C
	// pushed with arity 3 become children 0, 1 and 2.
	while (num-- > 0) {
	    Node c = popNode();
	    c.jjtSetParent(n);
	    n.jjtAddChild(c, num);
	}
	n.jjtClose();
	nodes.push(n);
    }

    void closeNodeScope(Node n, boolean condition) {
	// When the condition is false, n is dropped and the nodes of its scope stay for the enclosing
	// node.
	if (condition)
	    closeNodeScopeWithArity(n, nodes.size() - mk);
	else
	    mk = ((Integer) marks.pop()).intValue();
    }
}
