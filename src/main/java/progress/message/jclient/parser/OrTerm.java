/*
 * Combines two Boolean children with OR under three-valued logic, where null means unknown.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class OrTerm extends SimpleNode {
    public OrTerm(int id) {
	super(id);
    }

    public OrTerm(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object tmp1,tmp2;
	Boolean left,right;

	// Both children are evaluated before either result is checked, so a failure on the right side
	// is raised even when the left side is true.
	tmp1 = ((SimpleNode)children[0]).eval(msg);
	tmp2 = ((SimpleNode)children[1]).eval(msg);

	if (tmp1 == null && tmp2 == null) {
	    return null;
	}
	else if (tmp1 == null) {
	    // Unknown OR true is true, while unknown OR false stays unknown (null).
	    return ((Boolean)tmp2).booleanValue() ? new Boolean(true) : null;
	}
	else if (tmp2 == null) {
	    return ((Boolean)tmp1).booleanValue() ? new Boolean(true) : null;
	}
	left  = (Boolean)tmp1;
	right = (Boolean)tmp2;
	return new Boolean(left.booleanValue() || right.booleanValue());
    }
}
