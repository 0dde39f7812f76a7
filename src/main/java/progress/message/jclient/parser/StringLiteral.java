/*
 * A literal node whose eval returns its String value whatever the message; a node with no value
 * set evaluates to null, treated as unknown.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class StringLiteral extends SimpleNode {
    String value = null;

    public StringLiteral(int id) {
	super(id);
    }


    public Object eval(Message msg) throws JMSException {
	return value;
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : " +value;
    }
}
