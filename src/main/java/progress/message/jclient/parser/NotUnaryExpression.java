/*
 * Inverts its child's Boolean.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class NotUnaryExpression extends SimpleNode {
    public NotUnaryExpression(int id) {
	super(id);
    }

    public NotUnaryExpression(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;
	Boolean bool;

	obj = ((SimpleNode)children[0]).eval(msg);

	// Unknown stays unknown: NOT null is null and never true, which matters because
	// MessageSelector.match treats null as no match.
	if (obj == null)
	    return null;
	bool =(Boolean)obj;

	return new Boolean(!bool.booleanValue());
    }
}
