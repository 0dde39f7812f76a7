/*
 * Passes a child's value through only if it is a Number: null is returned unchanged and any other
 * type raises a JMSException.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.client.prAccessor;

public class NumericIdentifier extends SimpleNode {

    public NumericIdentifier (int id) {
	super(id);
    }

    public NumericIdentifier (Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;
	obj =  ((SimpleNode)children[0]).eval(msg);
	if (obj == null)
	    return null;
	// Identifier has already converted Float property values to Double, so they pass this check
	// and take the double path in later nodes.
	if (!(obj instanceof Number))
	    throw new JMSException(prAccessor.getString("PARSER_INVALID_NUMERIC"));
	else
	    return obj;
    }
}
