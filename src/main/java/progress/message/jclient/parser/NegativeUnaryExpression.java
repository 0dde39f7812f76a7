/*
 * Negates its child's number and passes null through.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class NegativeUnaryExpression extends SimpleNode {
    public NegativeUnaryExpression(int id) {
	super(id);
    }

    public NegativeUnaryExpression(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;
	Number number;

	obj = ((SimpleNode)children[0]).eval(msg);

	if (obj == null)
	    return null;
	number =(Number)obj;

	// Only a Long keeps its integer type. Any other Number, including the Integer returned for
	// JMSPriority, is negated as a Double, so 4 becomes -4.0. Negating Long.MIN_VALUE returns it
	// unchanged.
	if (number instanceof Long) {
	    long value = number.longValue();
	    return new Long(-value);
	}
	else {
	    double value = number.doubleValue();
	    return new Double(-value);

	}
    }
}
