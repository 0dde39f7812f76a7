/*
 * Three-valued AND over the two children, with null standing for unknown.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class AndTerm extends SimpleNode {
    public AndTerm(int id) {
	super(id);
    }


    public Object eval(Message msg) throws JMSException {
	Object tmp1,tmp2;
	Boolean left,right;

	tmp1 = ((SimpleNode)children[0]).eval(msg);
	// Both sides are evaluated before any test, so there is no short-circuit; unknown with false
	// gives false, unknown with true gives unknown, and two unknowns give unknown.
	tmp2 = ((SimpleNode)children[1]).eval(msg);

	if (tmp1 == null && tmp2 == null) {
	    return null;
	}
	else if (tmp1 == null) {
	    // Unknown AND false is false, while unknown AND true stays unknown.
	    return ((Boolean)tmp2).booleanValue() ? null : new Boolean(false);
	}
	else if (tmp2 == null) {
	    return ((Boolean)tmp1).booleanValue() ? null : new Boolean(false);
	}
	left  = (Boolean)tmp1;
	right = (Boolean)tmp2;
	return new Boolean(left.booleanValue() && right.booleanValue());
    }
}
