/*
 * Supplies a fixed Character for every message, which is the type LikePredicate casts its optional
 * escape operand to.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class CharacterLiteral extends SimpleNode {
    /**
     * Null until assigned.
     */
    Character value = null;

    public CharacterLiteral(int id) {
	super(id);
    }

    public CharacterLiteral(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	return value;
    }
}
