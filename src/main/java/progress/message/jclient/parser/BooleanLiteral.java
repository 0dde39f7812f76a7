/*
 * Holds a fixed Boolean that eval returns for every message, and toString shows the node name with
 * that value.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class BooleanLiteral extends SimpleNode {
    /**
     * Stays null until assigned, and in that case eval reports unknown.
     */
    Boolean value = null;

    public BooleanLiteral(int id) {
	super(id);
    }

    public BooleanLiteral(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	return value;
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : " +value;
    }

}
