package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class StringComparison extends SimpleNode {
    Token operator;

    public StringComparison(int id) {
	super(id);
    }

    public StringComparison(Selector s, int id) {
	super(s, id);
    }


    /**
     * A null on either side yields null; kind 21 is =, any other kind <>. As in GenericComparison,
     * a value that is not a String gives false for both.
     */
    public Object eval(Message msg) throws JMSException {
	Object left, right;

	left = ((SimpleNode)children[0]).eval(msg);

	if (left == null)
	    return null;

	right = ((SimpleNode)children[1]).eval(msg);

	if (right == null)
	    return null;

	if (!(left instanceof String) || !(right instanceof String))
	    return new Boolean(false);
	if (operator.kind == 21)
	    return new Boolean(left.equals(right));
	else
	    return new Boolean(!left.equals(right));
    }
}
