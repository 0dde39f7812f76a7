package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class StringIdentifier extends SimpleNode {
    public StringIdentifier(int id) {
	super(id);
    }


    /**
     * The value of the wrapped Identifier, passed on as is; IN, LIKE and = test its type.
     */
    public Object eval(Message msg) throws JMSException {
	// Only the first child is evaluated.
	return ((SimpleNode)children[0]).eval(msg);
    }
}
