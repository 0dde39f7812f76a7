/*
 * Holds string and numeric constants that name queue operations, read types, queue types,
 * attributes and error codes, plus static helpers that build subject strings by plain
 * concatenation. getQueueClientSubject builds on getQueueClientPrefix, so both share the same
 * "$QSYS.client." layout. queueNameToMatchVector and queueNameToSecSubject both prefix the queue
 * name with the same literal as QROOT. That keeps the matching form and the security form of a
 * name identical. The class keeps no state and is only used through its static members.
 */
package progress.message.util;

import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * This class contains constants and utility methods related to 
 * queues.
 */

public abstract class QueueUtil {
    
    /** The (Q)ueue (Root). */
    public static final String QROOT = "$Q.";

    public static final String SYS_QUEUE_PREFIX = "SonicMQ."; // prefix for system queues

    public final static String SETQUEUE = ".setQueue";

    public final static String DELQUEUE = ".delQueue";

    public final static String GETQUEUES = ".getQueues";

    public final static String CLEARQUEUE = ".clearQueue";

    public final static String SETQRETRIEVETHRESHOLD = ".setQueueRetrieveThreshold";

    public final static String SETQSAVETHRESHOLD = ".setQueueSaveThreshold";

    public final static String SETMAXQUEUESIZE = ".setMaxQueueSize";

    /**
     * Computed once when the class is first initialized, from SessionConfig.getAdminPrefix with
     * two "*" arguments, so any failure in that call surfaces on first use of QueueUtil.
     */
    public static final String PREFIX = SessionConfig.getAdminPrefix("*", "*");

    public final static String OPENRECEIVER = ".openReceiver";

    public final static String CLOSERECEIVER = ".closeReceiver";

    public final static String OPENBROWSER = ".openBrowser";

    public final static String CLOSEBROWSER = ".closeBrowser";

    public final static String OPENSENDER = ".openSender";

    public final static String SETTEMPQUEUE = ".setTempQueue";

    public final static String DELTEMPQUEUE = ".delTempQueue";

    // -- queue (read) types
    public final static short RECEIVE_TYPE = 1;

    public final static short RCVNOWAIT_TYPE = 2;

    public final static short BROWSE_TYPE = 3;

    // -- Queue types & attributes

    public final static int SYSTEM_QUEUE_TYPE = 0;

    public final static int ADMIN_CREATED_QUEUE_TYPE = 1;

    public final static int TEMPORARY_QUEUE_TYPE = 2;

    public final static String QUEUE_TYPE = "queueType";

    public final static String WRITE_ONLY = "writeOnly";

    public final static String WRITE_EXCLUSIVE = "writeExclusive";

    public final static String READ_ONLY = "readOnly";

    public final static String READ_EXCLUSIVE = "readExclusive";

    public final static String SAVE_THRESHOLD = "saveThreshold";

    public final static String RETRIEVE_THRESHOLD = "retrieveThreshold";

    public final static String MAX_QUEUE_SIZE = "maxQueueSize";

    public final static String GLOBAL_QUEUE = "global";

    // -- Error codes

    public static final int ERRCODE_GENERIC = 0;

    public static final int ERRCODE_INVALID_SELECTOR = 1;

    /**
     * No argument is checked: clientId "c1" and queueName "q" give "$QSYS.client.c1.q", and a null
     * is appended by StringBuffer as the text "null".
     */
    public static String getQueueClientPrefix(String clientId, String queueName) {
	return new StringBuffer("$QSYS.client.").append(clientId).append(".").append(queueName).toString();
    }

    /**
     * Extends the client prefix with one more dot-separated part, so "c1", "q", "r" give
     * "$QSYS.client.c1.q.r".
     */
    public static String getQueueClientSubject(String clientId, String queueName, String responseTopic) {
	return new StringBuffer(String.valueOf(getQueueClientPrefix(clientId, queueName))).append(".").append(responseTopic).toString();
    }

    /**
     * Uses the same "$Q." literal as QROOT, so "orders" becomes "$Q.orders" before SubjectUtil
     * computes its match vector.
     */
    public static int[] queueNameToMatchVector(String name) {
	return SubjectUtil.computeMatchVector(new StringBuffer("$Q.").append(name).toString());
    }

    public static String queueNameToSecSubject(String name) {
	return new StringBuffer("$Q.").append(name).toString();
    }

}
