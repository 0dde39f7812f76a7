/*
 * Multiplies the numbers of its two children, returning null if either is null.
 */
package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class MultipyTerm extends SimpleNode {
    public MultipyTerm(int id) {
	super(id);
    }

    public MultipyTerm(Selector s, int id) {
	super(s, id);
    }

    public Object eval(Message msg) throws JMSException {
	Object obj;
	Number lValue,rValue;


	obj = ((SimpleNode)children[0]).eval(msg);

	if (obj == null)
	    return null;
	lValue =(Number)obj;


	obj = ((SimpleNode)children[1]).eval(msg);

	if (obj == null)
	    return null;
	rValue =(Number)obj;


	// A Double on either side gives a double product; otherwise both values are widened to long.
	// So 3 * 4 yields Long 12, and a product beyond long range wraps around without error.
	if (lValue instanceof Double || rValue instanceof Double)
	    return new Double(lValue.doubleValue() * rValue.doubleValue());
	else
	    return new Long(lValue.longValue() * rValue.longValue());
    }
}
