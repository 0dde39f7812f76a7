/*
 * Tests whether its child's value is null, or whether it is not null when negated.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class NullPredicate extends SimpleNode {

    boolean negated = false;

    public NullPredicate(int id) {
	super(id);
    }

    public NullPredicate(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;

	// Unlike the other nodes, a null child is the thing being tested here rather than a reason to
	// return null, so this node always yields a non-null Boolean.
	obj = ((SimpleNode)children[0]).eval(msg);

	if (negated)
	    return new Boolean(!(obj == null));
	else
	    return new Boolean(obj == null);
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : "+ (negated?"is not null":"is null");
    }

}
