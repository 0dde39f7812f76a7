package progress.message.jclient;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

import progress.message.client.prAccessor;
import progress.message.resources.prMessageFormat;

/**
 * Utility methods for validating and manipulating destination names.
 */
class DestinationNames
{
    // Maximum queue name length
    static final int MAX_QUEUE_NAME_LENGTH = 256;
    // Maximum routing name length
    static final int MAX_ROUTING_NAME_LENGTH = 256;
    // Maximum topic name length
    static final int MAX_TOPIC_NAME_LENGTH = 256;

    /**
     * Text after the last "::"; for "a::b::q" gives "q", and a name without "::" is returned
     * whole.
     */
    static String getLocalName(String s)
    {
	int i = s.lastIndexOf("::");
	return (i == -1) ? s : s.substring(i + 2);
    }

    static String getDestinationLocalName(Destination d) throws JMSException
    {
	// Anything not a javax.jms.Queue is cast to javax.jms.Topic, so another Destination type
	// throws ClassCastException.
	return (d == null) ? null : (d instanceof javax.jms.Queue) ?
	    getLocalName(((javax.jms.Queue)d).getQueueName()) :
	    getLocalName(((javax.jms.Topic)d).getTopicName());
    }

    static String getHopPrefix(String s)
    {
	int i = s.lastIndexOf("::");
	// Everything before the last "::"; "a::b::q" gives "a::b", and null means no hop.
	return (i == -1) ? null : s.substring(0, i);
    }

    static String getDestinationHopPrefix(Destination d)
	throws JMSException
    {
	return (d == null) ? null : (d instanceof javax.jms.Queue) ?
	    getHopPrefix(((javax.jms.Queue)d).getQueueName()) :
	    getHopPrefix(((javax.jms.Topic)d).getTopicName());
    }

    static boolean containsHop(String s)
    {
	return (s.lastIndexOf("::") > -1);
    }

    static boolean destinationContainsHop(Destination d) 
	throws JMSException
    {
	    // A null destination is not a Queue, so it goes to the Topic cast and fails.
	    return (d instanceof javax.jms.Queue) ?
	    containsHop(((javax.jms.Queue)d).getQueueName()) :
	    containsHop(((javax.jms.Topic)d).getTopicName());
    }

    /**
     * Validates a queue name
     * 1) Must have a length > 0
     * 2) Size must be <= 256 characters in length
     * 3) Can not contain $ anywhere in the name.
     * 4) Can not contain * or # anywhere in the name except as
     * a wildcard when . is it's neighboring character.
     * 5) Can not have the name SonicMQ.routingQueue.
     *
     * @param queueName A String containing the name of the queue
     * @return true if the name is valid, otherwise an exception
     * will be thrown.
     * @exception InvalidDestinationException Thrown if the name does not
     * meet any of the aforementioned criteria.
     */
    static boolean validateQueueName(String queueName)
	throws javax.jms.InvalidDestinationException
    {
	/* 1) Must have a length of greater than zero */
	int length = (queueName == null) ? 0 : queueName.length();

	// A null name counts as length 0, so it is rejected here.
	if (length == 0) {
	    throw new InvalidDestinationException(
	      prAccessor.getString("QUEUE_EMPTY"));
	}

	/* 2) Queue names can be from 1 to MAX_QUEUE_NAME_LENGTH.  */
	if (length > MAX_QUEUE_NAME_LENGTH) {
	    throw new InvalidDestinationException(prMessageFormat.format(
	     prAccessor.getString("QUEUE_NAME_TOO_LONG"),
	     new Object [] {Integer.toString(MAX_QUEUE_NAME_LENGTH)}));

	}

	/* 3) Queue names can not contain $ anywhere in the name. */
	if (queueName.indexOf("$") != -1) {
           throw new InvalidDestinationException(
	     prAccessor.getString("QUEUE_INVALID_CHARS"));

	}

	/* 4) Queue names can not contain * or # anywhere in the name 
 	 *  except as a wildcard when . is on a neighboring character.
         */
	
        StringBuffer sb = new StringBuffer(queueName);
	// Checking starts at index 1, so a '*' or '#' in the first position is never checked.
	char prev;
	char cur = sb.charAt(0);
	for (int i = 1;i < length; i++) {
            prev = cur;
            cur = sb.charAt(i);
	    if (cur == '*' || cur == '#') {
		// A wildcard needs '.' before it and, unless it is last, '.' after it: "a.*.b" and "a.#"
		// pass while "a*" and "a.*b" fail.
		if (prev != '.' || 
                    ((i + 1) < length && sb.charAt(i+1) != '.')) {
                    throw new InvalidDestinationException(
			prAccessor.getString("QUEUE_INVALID_CHARS"));
		}
            }
	}
	
	/* 5) SonicMQ.routingQueue is a reserved name. */
	if (queueName.equals("SonicMQ.routingQueue")) {
           throw new InvalidDestinationException(
	     prAccessor.getString("QUEUE_INVALID_ACCESS"));
	}
		
		return true;
	}

    /** 
     * Validates a routing name
     * 1) Size must be <= 256 characters in length
     * 2) Can not contain $ or " anywhere in the name.
     * 3) Can not contain :: to signify more than one hop.
     *
     * @param routingName A String containing the routing name
     * @return true if the name is valid, otherwise an exception
     * will be thrown.
     * @exception InvalidDestinationException Thrown if the name does not
     * meet any of the aforementioned criteria.
     */
    static boolean validateRoutingName(String routingName)
	throws javax.jms.InvalidDestinationException
    {
	int length = (routingName == null) ? 0 : routingName.length();

	/* 1) Routing names can be at most MAX_ROUTING_NAME_LENGTH.  */
	if (length > MAX_ROUTING_NAME_LENGTH) {
	    throw new InvalidDestinationException(prMessageFormat.format(
             prAccessor.getString("ROUTING_NAME_TOO_LONG"),
	             new Object [] {Integer.toString(MAX_ROUTING_NAME_LENGTH)}));
	}
	
	// A null or empty routing name is valid; only non-empty names are checked for characters.
	if (length > 0) {
	    /* 2) Routing names can not contain $ or " anywhere in the name. */
	    if (routingName.indexOf("$") != -1 ||
                routingName.indexOf("\"") != -1) {
	        throw new InvalidDestinationException(
		    prAccessor.getString("ROUTING_NAME_INVALID_CHARS"));
	    }
	    
            /* 3) Can not contain :: to signify more than one hop.*/
            if (routingName.indexOf("::") != -1) {
		throw new InvalidDestinationException(
		    prAccessor.getString("ROUTING_NAME_MULTI_HOP"));
            }
	}

	return true;
   }

    /**
     * Validates a topic name
     * 1) Must have a length > 0
     * 2) Size must be <= 256 characters in length
     * 3) Can not contain $ anywhere in the name.
     * 4) Can not contain * or # anywhere in the name except as
     * a wildcard when . is it's neighboring character.
     *
     * @param topicName A String containing the name of the topic
     * @return true if the name is valid, otherwise an exception
     * will be thrown.
     * @exception InvalidDestinationException Thrown if the name does not
     * meet any of the aforementioned criteria.
     */
    static boolean validateTopicName(String topicName)
	throws javax.jms.InvalidDestinationException
    {
	/* 1) Must have a length of greater than zero */
	int length = (topicName == null) ? 0 : topicName.length();
	    
	// A null topic counts as length 0 and is rejected.
	if (length == 0) {
	    throw new InvalidDestinationException(
	      prAccessor.getString("TOPIC_EMPTY"));
	}

	/* 2) Topic names can be from 1 to MAX_TOPIC_NAME_LENGTH.  */
	if (length > MAX_TOPIC_NAME_LENGTH) {
	    throw new InvalidDestinationException(prMessageFormat.format(
	      prAccessor.getString("TOPIC_NAME_TOO_LONG"),
	      new Object [] {Integer.toString(MAX_TOPIC_NAME_LENGTH)}));
	}

	/* 3) Topic names can not contain $ anywhere in the name. */
	if (topicName.indexOf("$") != -1) {
           throw new InvalidDestinationException(
	     prAccessor.getString("TOPIC_INVALID_CHARS"));
	}

	/* 4) Topic names can not contain * or # anywhere in the name 
 	 *  except as a wildcard when . is on a neighboring character.
	 */
	StringBuffer sb = new StringBuffer(topicName);
	char prev;
	// The first character is never checked, so a leading '*' or '#' is accepted.
	char cur = sb.charAt(0);
	for (int i = 1;i < length; i++) {
            prev = cur;
            cur = sb.charAt(i);
	    if (cur == '*' || cur == '#') {
		// Same wildcard rule as for queues: '.' before, and '.' after unless it is the last
		// character.
		if (prev != '.' || 
		    ((i + 1) < length && sb.charAt(i+1) != '.')) {
                    throw new InvalidDestinationException(
			prAccessor.getString("TOPIC_INVALID_CHARS"));
		}
	    }
	}
	
	return true;
    }
}
