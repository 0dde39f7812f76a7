/*
 * Tests whether the first child's value equals any of the values of the remaining children, each
 * taken as a String. A null tested value gives null, and both loops stop at the first match.
 */
package progress.message.jclient.parser;

import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;

public class InPredicate extends SimpleNode {
    boolean negated         = false;
    /**
     * Overwritten with each candidate examined during eval.
     */
    String candidate        = null;

    Vector items = new Vector();

    public InPredicate(int id) {
	super(id);
    }

    public InPredicate(Selector s, int id) {
	super(s, id);
    }


    public Object eval(Message msg) throws JMSException {
	Object obj;

	obj = ((SimpleNode)children[0]).eval(msg);

	if (obj == null)
	    return null;

	if (negated) {
	    for (int i=1; i<children.length; i++) {
		candidate = (String)((SimpleNode)children[i]).eval(msg);
		// equals is called on the String candidate, so a non-String tested value such as a Number
		// never matches and the negated form returns true for it.
		if (candidate.equals(obj))
		    return new Boolean(false);
	    }
	    return new Boolean(true);
	}
	else {
	    // Example: 'b' IN ('a','b') stops at the second candidate and returns true.
	    for (int i=1; i<children.length; i++) {
		candidate = (String)((SimpleNode)children[i]).eval(msg);
		if (candidate.equals(obj))
		    return new Boolean(true);
	    }
	    return new Boolean(false);
	}
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : "+ (negated?"not in":"in");
    }

}
