/*
 * Compares two numeric children using one of six relational operators, chosen by the kind of the
 * operator token, and returns null if either child is null. Each branch uses double arithmetic
 * when either side is a Double and long arithmetic otherwise.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Numeric Comparison class for selector parser
 */

public class NumericComparison extends SimpleNode {
    /**
     * Kinds 21 to 25 select ==, !=, >, >= and < in that order, and any other kind falls through to
     * <=.
     */
    Token operator;

    public NumericComparison(int id) {
	super(id);
    }

    public NumericComparison(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;
	Number right, left;

	obj =  ((SimpleNode)children[0]).eval(msg);

	if (obj == null)
	    return null;

	left = (Number)obj;

	obj =  ((SimpleNode)children[1]).eval(msg);

	if (obj == null)
	    return null;

	right = (Number)obj;

	// Example: left Integer 5 and right Long 5 with kind 21 compare as longs and give true; a
	// right value of Double 5.5 switches to doubles and gives false.
	if (operator.kind == 21) {
	    if (right instanceof Double || left instanceof Double)
		return new Boolean(left.doubleValue() == right.doubleValue());
	    else
		return new Boolean(left.longValue() == right.longValue());

	} else if (operator.kind == 22) {
	    if (right instanceof Double || left instanceof Double)
		return new Boolean(left.doubleValue() != right.doubleValue());
	    else
		return new Boolean(left.longValue() != right.longValue());

	} else if (operator.kind == 23) {

	    if (right instanceof Double || left instanceof Double)
		return new Boolean(left.doubleValue() > right.doubleValue());
	    else
		return new Boolean(left.longValue() > right.longValue());


	} else  if (operator.kind == 24) {
	    if (right instanceof Double || left instanceof Double)
		return new Boolean(left.doubleValue() >= right.doubleValue());
	    else
		return new Boolean(left.longValue() >= right.longValue());

	} else if (operator.kind == 25) {
	    if (right instanceof Double || left instanceof Double)
		return new Boolean(left.doubleValue() < right.doubleValue());
	    else
		return new Boolean(left.longValue() < right.longValue());
	} else {
	    // Reached for every kind other than 21 to 25.
	    if (right instanceof Double || left instanceof Double)
		return new Boolean(left.doubleValue() <= right.doubleValue());
	    else
		return new Boolean(left.longValue() <= right.longValue());
	}

    }
}
