/*
 * Compares two Boolean children for equality or inequality, returning null as soon as either child
 * is null.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class BooleanComparison extends SimpleNode {
    Token operator;
    Boolean right  = null;
    Boolean left   = null;

    public BooleanComparison(int id) {
	super(id);
    }

    public BooleanComparison(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;

	obj =  ((SimpleNode)children[0]).eval(msg);

	if (obj == null)
	    return null;

	left = (Boolean)obj;

	obj =  ((SimpleNode)children[1]).eval(msg);

	if (obj == null)
	    return null;

	right = (Boolean)obj;

	// Operator kind 21 gives equality and every other kind gives inequality; for example, true
	// against false gives false for kind 21 and true for any other kind.
	if (operator.kind == 21) {
	    return new Boolean(right.booleanValue() == left.booleanValue());
	} else {
	    return new Boolean(right.booleanValue() != left.booleanValue());

	}
    }
}
