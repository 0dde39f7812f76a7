/*
 * Evaluates a BETWEEN test against a message. The tested value, the low bound and the high bound
 * come from the first three children, in that order, and any null among them ends evaluation with
 * null. The comparison uses double arithmetic if any of the three is a Double and long arithmetic
 * otherwise. The bounds are inclusive, and the negated form is true only when the value lies
 * strictly outside them.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class BetweenPredicate extends SimpleNode {
    /**
     * When true, eval returns the complement of the inclusive range test.
     */
    boolean negated = false;
    /**
     * The three operand fields are overwritten on every eval call, so they hold the values from
     * the last message evaluated.
     */
    Number high     = null;
    Number low      = null;
    Number value    = null;

    public BetweenPredicate(int id) {
	super(id);
    }

    public BetweenPredicate(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;

	obj = ((SimpleNode)children[0]).eval(msg);

	if (obj == null)
	    return null;

	value = (Number)obj;

	obj = ((SimpleNode)children[1]).eval(msg);

	if (obj == null)
	    return null;

	low = (Number)obj;

	obj = ((SimpleNode)children[2]).eval(msg);

	if (obj == null)
	    return null;

	high = (Number)obj;

	if (negated) {
	    if (value instanceof Double || low instanceof Double || high instanceof Double)
		return new Boolean(low.doubleValue()  > value.doubleValue() ||
				   value.doubleValue() > high.doubleValue());
	    else
		return new Boolean( low.longValue()  > value.longValue() ||
				    value.longValue() > high.longValue() );
	}
	else {
	    // Example: value Integer 5, low Long 1 and high Double 9.5 take the double path; 1.0 <=
	    // 5.0 and 5.0 <= 9.5 give true, so the negated form would return false.
	    if (value instanceof Double || low instanceof Double || high instanceof Double)
		return new Boolean(low.doubleValue()  <= value.doubleValue() &&
				   value.doubleValue() <= high.doubleValue());
	    else
		return new Boolean( low.longValue()  <= value.longValue() &&
				    value.longValue() <= high.longValue() );
	}
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : "+ (negated?"not between":"between");
    }


}
