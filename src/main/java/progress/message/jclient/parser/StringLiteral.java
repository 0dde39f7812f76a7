package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class StringLiteral extends SimpleNode {
    String value = null;

    public StringLiteral(int id) {
	super(id);
    }

    public StringLiteral(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	return value;
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : " +value;
    }
}
