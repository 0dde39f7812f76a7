/*
 * Passes a child's value through only if it is a Boolean: null is returned unchanged and any other
 * type raises a JMSException.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

import progress.message.client.prAccessor;

public class BooleanIdentifier extends SimpleNode {
    public BooleanIdentifier(int id) {
	super(id);
    }

    public BooleanIdentifier(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;

	obj =  ((SimpleNode)children[0]).eval(msg);

	if (obj == null)
	    return null;
	// A wrong type fails the whole evaluation instead of yielding unknown the way null does.
	if (!(obj instanceof Boolean))
	    throw new JMSException(prAccessor.getString("PARSER_INVALID_BOOLEAN_IDENT"));
	else
	    return obj;
    }
}
