/*
 * Tests two child values for equality or inequality when both are numbers, both are strings or
 * both are booleans. A null child makes the result null, and a type mismatch yields false.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Generic Comparison class for selector parser. Handles equality Comparisons.
 */

public class GenericComparison extends SimpleNode {
    Token operator;
    Object right = null;
    Object left  = null;

    public GenericComparison(int id) {
	super(id);
    }

    public GenericComparison(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	left = ((SimpleNode)children[0]).eval(msg);

	if (left == null)
	    return null;

	right = ((SimpleNode)children[1]).eval(msg);

	if (right == null)
	    return null;

	// Numbers of any class can mix here. An Integer and a Long compare as longs, and a Double on
	// either side forces a double comparison, so 3 and 3.0 are equal.
	if ((left instanceof Number) && (right instanceof Number)) {
	    // In each branch, kind 21 means equality and any other kind is treated as inequality.
	    if (operator.kind == 21)
		if (right instanceof Double || left instanceof Double)
		    return new Boolean(((Number)left).doubleValue() == ((Number)right).doubleValue());
		else
		    return  new Boolean(((Number)left).longValue() == ((Number)right).longValue());
	    else {
		if (right instanceof Double || left instanceof Double)
		    return new Boolean(((Number)left).doubleValue() != ((Number)right).doubleValue());
		else
		    return new Boolean(((Number)left).longValue() != ((Number)right).longValue());
	    }

	} else if ((left instanceof String) && (right instanceof String)) {
	    // String equality is case-sensitive because it uses equals.
	    if (operator.kind == 21)
		return new Boolean(right.equals(left));
	    else
		return new Boolean(!right.equals(left));
	} else if ((left instanceof  Boolean) && (right instanceof Boolean)) {
	    if (operator.kind == 21)
		return new Boolean(((Boolean)right).booleanValue() == ((Boolean)left).booleanValue());
	    else
		return new Boolean(((Boolean)right).booleanValue() != ((Boolean)left).booleanValue());
	}

	// Mismatched types, such as a String against a Number, give false for both operators, so
	// inequality is not the complement of equality here.
	return new Boolean(false);
    }
}
