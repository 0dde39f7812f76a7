package progress.message.jclient.parser;

import java.util.Stack;

/**
 * The stack on which Selector builds the tree: a node closed in a scope takes the nodes pushed
 * since the scope opened (or the given number of them) as its children.
 */
class TreeState {
    private Stack<Node> nodes = new Stack<Node>();
    private Stack<Integer> marks = new Stack<Integer>();
    private int mk = 0;

    void reset() {
	nodes.removeAllElements();
	marks.removeAllElements();
	mk = 0;
    }

    Node popNode() {
	if (nodes.size() - 1 < mk)
	    mk = marks.pop();
	return nodes.pop();
    }

    void clearNodeScope(Node n) {
	while (nodes.size() > mk)
	    popNode();
	mk = marks.pop();
    }

    void openNodeScope(Node n) {
	marks.push(mk);
	mk = nodes.size();
	n.jjtOpen();
    }

    void closeNodeScopeWithArity(Node n, int num) {
	mk = marks.pop();
	while (num-- > 0) {
	    Node c = popNode();
	    c.jjtSetParent(n);
	    n.jjtAddChild(c, num);
	}
	n.jjtClose();
	nodes.push(n);
    }

    void closeNodeScope(Node n, boolean condition) {
	if (condition)
	    closeNodeScopeWithArity(n, nodes.size() - mk);
	else
	    mk = marks.pop();
    }
}
