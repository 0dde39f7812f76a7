/*
 * A literal node whose eval returns its Double value whatever the message; a node with no value
 * set evaluates to null, treated as unknown.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class ApproxNumericLiteral extends SimpleNode {
    Double value = null;

    public ApproxNumericLiteral(int id) {
	super(id);
    }


    public Object eval(Message msg) throws JMSException {
	return value;
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : " +value;
    }
}
