package progress.message.jclient.parser;

import javax.jms.JMSException;
import javax.jms.Message;

public class Identifier extends SimpleNode {

    /**
     * These constants are intended to be used with String.intern() for the
     * identifierName.  They stand for the names of JMS headers.
     *
     * This allows us to compare the header names using == instead of equals()
     *
     */

    final static String JMS_DELIVERY_MODE_NAME     = "JMSDeliveryMode".intern();
    final static String JMS_PRIORITY_NAME          = "JMSPriority".intern();
    final static String JMS_MESSAGE_ID_NAME        = "JMSMessageID".intern();
    final static String JMS_TIMESTAMP_NAME         = "JMSTimestamp".intern();
    final static String JMS_CORRELATION_ID_NAME    = "JMSCorrelationID".intern();
    final static String JMS_TYPE_NAME              = "JMSType".intern();

    String identifierName = null;

    public Identifier(int id) {
	super(id);
    }

    public Identifier(Selector s, int id) {
	super(s, id);
    }


    /**
     * Returns the JMS header or message property which has identifierName
     * as its name.
     */

    public Object eval(Message msg) throws JMSException {
	// Interning lets the header checks below use == against the interned constants; a name
	// matching none of them falls through to a message property.
	String n = identifierName.intern();

	// Delivery mode is compared as the string 'PERSISTENT' or 'NON_PERSISTENT'. Priority comes
	// back as Integer, not Long, so arithmetic nodes see an Integer here.
	if (n == JMS_DELIVERY_MODE_NAME)
	    return msg.getJMSDeliveryMode() == javax.jms.DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT";
	else if (n == JMS_PRIORITY_NAME)
	    return new Integer(msg.getJMSPriority());
	else if (n == JMS_MESSAGE_ID_NAME)
	    return msg.getJMSMessageID();
	else if (n == JMS_TIMESTAMP_NAME)
	    return new Long(msg.getJMSTimestamp());
	else if (n == JMS_CORRELATION_ID_NAME)
	    return msg.getJMSCorrelationID();
	else if (n == JMS_TYPE_NAME)
	    return msg.getJMSType();
	// A Float property is taken as the Double of its value, so every numeric node compares and
	// computes it as floating point rather than truncating it to long.
	Object value = msg.getObjectProperty(identifierName);
	return value instanceof Float ? new Double(((Float) value).doubleValue()) : value;
    }

    public String toString() {
        return SelectorTreeConstants.jjtNodeName[id] + " : " +identifierName;
    }

}
