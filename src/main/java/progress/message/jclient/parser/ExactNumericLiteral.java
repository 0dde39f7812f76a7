/*
 * Returns its fixed Long value for every message and shows that value in toString.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class ExactNumericLiteral extends SimpleNode {
    /**
     * Because this is a Long, arithmetic and comparison nodes take the long path with it unless
     * the other operand is a Double.
     */
    Long value = null;

    public ExactNumericLiteral(int id) {
	super(id);
    }

    public ExactNumericLiteral(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	return value;
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : " +value;
    }
}
