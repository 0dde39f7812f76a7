/*
 * Root of a parsed selector: eval returns its single child's result, and match turns that result
 * into a yes or no answer for a message.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class MessageSelector extends SimpleNode {

    public MessageSelector(int id) {
	super(id);
    }

    public MessageSelector(Selector s, int id) {
	super(s, id);
    }

    public Object eval(Message msg) throws JMSException {
	return ((SimpleNode)children[0]).eval(msg);
    }

    public boolean match(Message msg) throws JMSException {

	Object result = this.eval(msg);

	// An unknown (null) result counts as no match, so a selector whose value is unknown rejects
	// the message.
	if (result == null)
	    return false;
	else
	    return ((Boolean)result).booleanValue();
    }
}
