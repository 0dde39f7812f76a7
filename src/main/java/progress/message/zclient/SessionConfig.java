package progress.message.zclient;

import java.io.PrintStream;

import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;

/**
 * Client-wide settings held in static fields. Loading the class runs the static initializer below,
 * which reads the diagnostic-level, debug-name and thread-name system properties once. Later
 * changes to those properties have no effect.
 */
public final class SessionConfig {

    public static boolean CONFIGURED = false;

    public static boolean FLOW_DEBUG = false;

    /**
     * Filled by the static initializer from a system property; it stays null when the property is
     * unset or cannot be read.
     */
    public static String DEBUG_NAME;

    /**
     * The static initializer reads this while the class loads, so setting it afterwards neither
     * undoes nor reruns the debug-name parsing done there.
     */
    public static boolean IN_BROKER = false;

    /**
     * Zero until sessionLoadConfig sets it to 2506.
     */
    public static int PORT;

    public static boolean DEBUG = false;

    public static int BUFFER_SIZE = 0;

    public static String PKG = "progress.message.client";

    /**
     * The current session version. SUPPORTED_CLIENT_SESSION_VERS lists it alongside 22, so change
     * both together.
     */
    public static final byte SESSION_VER = 23;
    
    /**
     * String returned by VersionInfo.VERSION_STRING
     */
    public static final String RELEASE_NAME = VersionInfo.VERSION_STRING;
    /**
     * major component of version string
     */
    public static final short MAJOR_VERSION = 3;
    /* minor component of version */
    public static final byte MINOR_VERSION = 5;
    /* build component of version */
    public static final int BUILD_NUMBER = 152;
    
    /**
     * Possible session versions supported by the client. 
     */
    public static final byte[] SUPPORTED_CLIENT_SESSION_VERS = { 22, 23 };

    
    /**
     * Formatted release string built from the version components
     */
    public static final String RELEASE = 
                prMessageFormat.format( prAccessor.getString("STR142"), 
                    new Object[] { Short.toString(MAJOR_VERSION), 
                                   Byte.toString(MINOR_VERSION), 
                                   Integer.toString(BUILD_NUMBER)});
    
    public static final int ABS_BROKER_DB_VERSION = 2000501;
    
    public static final int REL_BROKER_DB_VERSION = 0;

    public static final String APP_NAME = prAccessor.getString("STR143");

    public static final String COPYRIGHT = prAccessor.getString("STR144");

    /**
     * Reserved subject prefixes.
     */
    public static final String ISYS = "$ISYS";

    public static final String SYS = "$SYS";

    public static final String QSYS = "$QSYS";

    public static final String USERS = "USERS";

    /**
     * Evaluates to "$ISYS.USERS"; the directed-subject and temporary-destination names below all
     * start with it.
     */
    public static final String USERS_PREFIX = SessionConfig.ISYS + "."
            + SessionConfig.USERS;

    /**
     * Evaluates to "$ISYS.admin"; getUidFromAdminSubject relies on its length to find where the
     * uid starts.
     */
    public static final String ADMIN_PREFIX = SessionConfig.ISYS
            + ".admin";

    /**
     * JMS related AppID mapping
     */
    public static final String JMS_CONNECTION_APPID_SUFFIX = "$CONNECTION$";

    public static final String JMS_SESSION_APPID_SUFFIX = "$SESSION$";

    public static final String JMS_QUEUE_RECEIVER_APPID_SUFFIX = "$QR$";

    public static final String JMS_QUEUE_BROWSER_APPID_SUFFIX = "$QB$";

    public static final String JMS_DURABLE_APPID_PREFIX = "$DURABLE$";

    public static final String JMS_TEMPORARY_QUEUE_APPID_SUFFIX = "TemporaryQueues";

    public static final String JMS_TEMPORARY_TOPIC_APPID_SUFFIX = "TemporaryTopics";

    public static final String JMS_CONNECTION_CONSUMER_APPID_SUFFIX = "$CC$";

    /**
     * Equal to JMS_DURABLE_APPID_PREFIX followed by JMS_CONNECTION_CONSUMER_APPID_SUFFIX, but
     * written as a literal, so it must be edited by hand if either part changes.
     */
    public static final String JMS_DURABLE_CC_APPID_SUFFIX = "$DURABLE$$CC$";

    public static final String JMS_TOPIC_CC_APPID_SUFFIX = "$TOPIC$$CC$";

    /**
     * Likewise equal to JMS_QUEUE_RECEIVER_APPID_SUFFIX followed by
     * JMS_CONNECTION_CONSUMER_APPID_SUFFIX, written as a literal.
     */
    public static final String JMS_QUEUE_CC_APPID_SUFFIX = "$QR$$CC$";

    /**
     * Evaluates to "$ISYS.USERS.TemporaryQueues", the same text as USERS_PREFIX + "." +
     * JMS_TEMPORARY_QUEUE_APPID_SUFFIX.
     */
    public static final String JMS_TEMPORARY_QUEUE_PREFIX = SessionConfig.ISYS
            + "."
            + SessionConfig.USERS
            + "."
            + SessionConfig.JMS_TEMPORARY_QUEUE_APPID_SUFFIX;

    public static final String JMS_TEMPORARY_TOPIC_PREFIX = SessionConfig.ISYS
            + "."
            + SessionConfig.USERS
            + "."
            + SessionConfig.JMS_TEMPORARY_TOPIC_APPID_SUFFIX;

    /**
     * The temporary-queue prefix with "$Q." in front: "$Q.$ISYS.USERS.TemporaryQueues".
     */
    public static final String JMS_TEMPORARY_QUEUE_FULL_PREFIX = "$Q"
            + "." + SessionConfig.ISYS + "." + SessionConfig.USERS
            + "." + SessionConfig.JMS_TEMPORARY_QUEUE_APPID_SUFFIX;

    public static final String REPLY_OP = "reply";

    public static final int REPLY_SCODE = -1836570336;

    public static final String QOPCACHE_OP = "QopCache";

    public static final int QOPCACHE_SCODE = -434361444;

    public static final String SWIZZLE_OP = "Swizzle";

    public static final int SWIZZLE_SCODE = -54234532;

    public static final String RNI_DLL_FILE = "ohmsbroker";

    public static final String JNI_DLL_FILE = "ohbroker";

    public static final String NETWARE_NLM_FILE = "broker";

    public static final String RootSubject = "$SonicMQ-Root-Subject";

    /**
     * Message for unknown connect code.
     */
    public static final String CONNECT_UNKNOWN_CODE = prAccessor
            .getString("STR145");

    /**
     * Common message for not available
     */
    public static final String NOT_AVAILABLE = prAccessor.getString("STR146");

    public static final String ARG_IS_NULL = prAccessor.getString("STR148");

    public static final String NO_REQUEST = prAccessor.getString("STR149");

    public static final String PARAM_IS_NULL = prAccessor.getString("STR150");

    public static final String CANT_CONNECT_UNITOFWORK = prAccessor
            .getString("STR151");

    public static final String CANT_DISCONNECT_UNITOFWORK = prAccessor
            .getString("STR152");

    public static final String BAD_HOST_FORMAT = prAccessor
            .getString("STR153");

    public static final String CONNECT_MAX_EXCEEDED = prAccessor
            .getString("STR154");

    public static final String CONNECT_LOW_LEVEL_ERR = prAccessor
            .getString("STR155");

    public static final String CONNECT_DROPPED = prAccessor
            .getString("STR156");

    public static final String CONNECT_REJECTED = prAccessor
            .getString("CONNECT_REJECTED");

    public static final String CONNECT_EXCEPTION = prAccessor
            .getString("STR157");

    public static final String UNKNOWN_CODE = prAccessor.getString("STR158");

    public static final String UNKNOWN_REQ_CODE = prAccessor
            .getString("STR159");

    public static final String ERRMSG_TXN_ACC_VIOL = prAccessor
            .getString("STR160");

    public static final String ERRMSG_TXN_SEQ_ERR = prAccessor
            .getString("STR161");

    public static final String REQ_TIMEOUT = prAccessor.getString("STR162");

    public static final String ADMIN_CLIENT_DEAD = prAccessor
            .getString("STR163");

    public static final String INVALID_BEG_TXN_REPLY = prAccessor
            .getString("STR164");

    public static final String SUB_REQ_ERROR = prAccessor.getString("STR165");

    public static final String MALFORMED_EXCEPTION = prAccessor
            .getString("STR166");

    public static final String IB_CONNECT_REFUSED = prAccessor
            .getString("STR167");

    public static final String MSG_TOO_LARGE = prAccessor
            .getString("MSG_TOO_LARGE");

    public static final String MSG_BLOCKED_DUE_TO_FLOW_CONTROL = prAccessor
            .getString("QUEUE_DEST_BLOCKED");

    public static final String IP_ADDRESS_MAX_EXCEEDED = prAccessor
            .getString("IPAddressLimitExceeded");

    public static final String ERRMSG_QUEUE_NOT_FOUND = prAccessor
            .getString("STR178");

    /**
     * Default client language
     */
    public static final String CLIENT_LANGUAGE = "us";

    public static final int DISCONNECT_TIMEOUT = 30;

    public static final int HTTP_PING_TIMEOUT = 30;

    public static final int HTTP_REQUEST_SIZE = 4096;

    /**
     * Error Codes used in responses to transaction-related requests
     */
    public static final short TXN_SUCCESS = 0;

    public static final short TXN_PARAM_ERR = 1;

    public static final short TXN_NOT_FOUND = 2;

    public static final short TXN_SEQ_ERR = 3;

    public static final short TXN_ABORT = 4;

    public static final short TXN_REQDATA_ERR = 5;

    public static final short TXN_ACC_VIOL = 6;

    public static final short TXN_INDEX_ALREADY_EXISTS = 7;

    public static final short TXN_DATABASE_EXCEPTION = 8;

    public static final short TXN_INVALID_DATA = 9;

    public static final short TXN_INDICES_NOT_SUPPORTED = 10;

    public static final short TXN_XA_DUPLICATE_XID = 11;

    public static final short TXN_XA_NO_XID = 12;

    public static final String IN_DOUBT_TXN_SUBJ = "$SYS.TRANSACTION.IN-DOUBT";

    public static final String TXN_IDLE_TIMEOUT_SUBJ = "$SYS.TRANSACTION.IDLE_TIMEOUT";

    public static final int IN_DOUBT_TXT_SUBJ_QOP = 0;

    public static char defaultDOT;

    public static char defaultSINGLELEVEL;

    public static char defaultMULTILEVEL;

    public static final int ERROR_EXIT_CODE = 1;

    public static final int OUTPUT_BUFFER_SIZE = 250000;

    public static final int MIN_BUFFER_SIZE_PER_USER_PRIORITY = 5000;

    public static final int PRIORITY_OUTPUT_BUFFER_SIZE = 50000;

    public static final int INPUT_QUEUE_SIZE = 1000000;

    public static final int PRIORITY_INPUT_QUEUE_SIZE = 100000;

    public static final int IO_BUFFER_SIZE = 10240;

    public static int FLOW_CONTROL_RESTART_THRESHOLD = 1000;

    /**
     * Default 56; setKeyBits accepts only 40, 56 or 0.
     */
    private static int keyBits = 56;

    /**
     * The default number of client subjects to cache.
     */
    public static final int MAX_CLIENT_SUBJECT_CACHE = 500;

    /**
     * This property sets a particular diagnostic level to determine what
     * diagnostic data is logged.
     */
    public static final String PROPERTY_DIAGNOSTIC_LEVEL = "messaging.diagnosticLevel";

    /**
     * Must remain a parsable integer. The static initializer parses it directly when reading the
     * property is denied, and a NumberFormatException there would fail class loading.
     */
    public static final String DEFAULT_DIAGNOSTIC_LEVEL = "0";

    /**
     * This property sets whether to debug thread name or not.
     */
    public static final String PROPERTY_DEBUG_THREAD_NAME = "messaging.debugThreadName";

    /**
     * Flag indicating whether to log connection diagnostic data. Initialized in
     * the static initializer block below.
     */
    public static boolean LOG_CONNECTION_DIAGNOSTICS;

    public static String SSL_PROVIDER_CLASS = "progress.message.net.ssl.jsafe.jsafeSSLImpl";

    /**
     * Settings of ssl:// connections (see progress.message.net.ssl.ISSLControl): the trusted CA
     * certificates (a directory, a comma separated list of files or URLs, or "NONE" to trust any
     * broker); the client's PKCS12 file of key and certificates (null: none) and its password.
     */
    public static String SSL_CA_CERTIFICATES = null;
    public static String SSL_CLIENT_CERTIFICATES = null;
    public static String SSL_PRIVATE_KEY_PASSWORD = null;

    public static String REQUEST_TMP_APPID = "$RQSTTMPAPPID$";

    public static String TMP_APPID_PREFIX = "$TMPAPPID$";

    /**
     * Level positions of the parts of a directed subject.
     */
    public static final int DIRECTED_SUBJ_NUM_LEVELS = 7;

    public static final int DIRECTED_ADDR_LENGTH = 30;

    /**
     * getDirectedSubject builds "$ISYS.USERS.<op>.<uid>.<appId>.<collective>.<server>". Counting
     * levels from 0, the op is level 2, uid 3, appId 4, collective 5 and server 6, seven levels in
     * all. Keep these indexes in step with that method.
     */
    public static final int DIRECTED_SUBJ_UID_LEVEL = 3;

    public static final int DIRECTED_SUBJ_APPID_LEVEL = 4;

    public static final int DIRECTED_SUBJ_COLLECTIVE_LEVEL = 5;

    public static final int DIRECTED_SUBJ_BROKER_LEVEL = 6;

    public static final int DIRECTED_SUBJ_OP_LEVEL = 2;

    static {
        int iDiagLevel = 0;
        int iDefaultLevel = 0;

        // get the diagnostic logging level
        try {
            // An unset property yields the default "0". A non-numeric value is logged and leaves
            // the level at 0, and a denied read also ends at 0 through the default.
            iDiagLevel = Integer.parseInt(System.getProperty(
                    PROPERTY_DIAGNOSTIC_LEVEL, DEFAULT_DIAGNOSTIC_LEVEL));
        } catch (NumberFormatException nfe) {
            logln("Invalid diagnostic level; using default");
        } catch (SecurityException e) {
            iDiagLevel = Integer.parseInt(DEFAULT_DIAGNOSTIC_LEVEL);
        }
        // Bit 0 of the level controls LOG_CONNECTION_DIAGNOSTICS: levels 1 and 3 turn it on, while
        // 0 and 2 leave it off.
        DebugState.setDiagnosticLevel(iDiagLevel);

        // set the diagnostic logging flag
        LOG_CONNECTION_DIAGNOSTICS = ((iDiagLevel & 1) > 0);

        if (!IN_BROKER) {
            // get the debug name string and parse it
            try {
                // Passes null to DebugState.parse when the property is unset. A denied read is
                // only logged and leaves DEBUG_NAME null.
                DEBUG_NAME = System.getProperty("SonicMQ.DEBUG_NAME", null);
                DebugState.parse(DEBUG_NAME);
            } catch (SecurityException e) {
                logln("Invalid property; permission denied");
            }
        }

        boolean b = false;

        try {
            // True only when the property is present and equals "true", ignoring case; a denied
            // read counts as false.
            b = Boolean.getBoolean(PROPERTY_DEBUG_THREAD_NAME);
        } catch (SecurityException e) {
            b = false;
        }
        DebugState.setDebugThreadName(b);

    }

    /**
     * Builds "$ISYS.admin.<uid>.<sSessionID>", the form getUidFromAdminSubject takes apart.
     * getUserAdminPrefix uses "$SYS.admin" instead.
     */
    public static final String getAdminPrefix(String uid, String sSessionID) {
        return new StringBuffer().append(ADMIN_PREFIX).append(".").append(uid)
                .append(".").append(sSessionID).toString();
    }

    /**
     * Create subject string for internal client use in reply to the client.
     * 
     * @return subject string used as prefix for all client private replies
     */
    public static final String getClientPrefix() {
        // Ends with a dot so callers can append the next level directly.
        return "$SYS.client.";
    }

    /**
     * Create subject string by concatenating parts into a subject suitable for
     * subscribing or publishing.
     * 
     * @param uid
     *            the user (authentication) id
     * @param appId
     *            the application id
     * @param collective
     *            the collective name
     * @param serverName
     *            the name of the broker
     * @param sOp
     *            the user operation as a string
     * @return subject string used as a addressing subject for user-based pub/sub
     */
    public static final String getDirectedSubject(String uid, String appId,
            String collective, String serverName, String sOp) {
        return new StringBuffer().append(USERS_PREFIX).append(".").append(sOp)
                .append(".").append(uid).append(".").append(appId).append(".")
                .append(collective).append(".").append(serverName).toString();
    }

    /**
     * Create subject prefix string used for user-based pub/sub.
     * 
     * @param uid
     *            the user (authentication) id
     * @return subject str prefix used as a collection (or wildcard) based
     *         subject
     */
    public static final String getDirectedSubjectPrefix(String uid) {
        return new StringBuffer().append(USERS_PREFIX).append(".").append(uid)
                .toString();
    }

    public static int getKeyBits() {
        return keyBits;
    }

    /**
     * All log output of this class goes to standard output.
     */
    public static PrintStream getLog() {
        return System.out;
    }

    /**
     * Returns the level right after ADMIN_PREFIX. "$ISYS.admin" is 11 characters, so the uid
     * starts at index 12; for "$ISYS.admin.u1.42" the result is "u1". The subject must have
     * another dot after the uid, otherwise indexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException. A uid containing a dot comes back cut at that dot.
     */
    public static final String getUidFromAdminSubject(String sSubject) {
        int start = ADMIN_PREFIX.length() + 1;
        int end = sSubject.indexOf(".", start);
        return sSubject.substring(start, end);
    }

    /**
     * Create the user admin subject prefix for the given user and session.
     * 
     * @param uid
     *            the user (authentication) id
     * @param sSessionID
     *            the session id
     * @return the user admin subject prefix
     */
    public static final String getUserAdminPrefix(String uid, String sSessionID) {
        return new StringBuffer().append("$SYS.admin.").append(uid).append(".")
                .append(sSessionID).toString();

    }

    /**
     * Output to System.out and flush.
     * 
     * @param s
     *            the string to be output
     */
    public static void log(String s) {
        // Flushes so text without a line end appears at once; logln does not flush explicitly.
        getLog().print(s);
        getLog().flush();
    }

    /**
     * Output a line to System.out.
     * 
     * @param s
     *            the string to be output
     */
    public static void logln(String s) {
        getLog().println(s);
    }

    /**
     * Initialize common client configuration items
     */
    public static void sessionLoadConfig() {

        // Resets these fields on every call, overwriting any earlier change to PORT or DEBUG, and
        // always leaves CONFIGURED false.
        defaultDOT = '.';
        defaultSINGLELEVEL = '*';
        defaultMULTILEVEL = '#';
        PORT = 2506;
        DEBUG = false;
        CONFIGURED = false;

    }

    public static void setKeyBits(int nbits) {
        // Any other value throws EAssertFailure and leaves keyBits unchanged.
        if ((nbits == 40) || (nbits == 56) || (nbits == 0)) {
            SessionConfig.keyBits = nbits;
        } else {
            throw new EAssertFailure(prAccessor.getString("STR169"));
        }
    }

    /**
     * Helper function to create a 64-bit client ID from a broker instance and a
     * collective.
     * 
     * @param instance
     *            the broker instance name to create the client ID for
     * @param collective
     *            the collective name
     * @return the client id based on the broker instance string name and a
     *         collective
     */
    public static final long stringToClientId(String instance,
            String collective) {
        // The collective hash fills the high 32 bits and the instance hash the low 32. The shift
        // drops the upper half of hCollective, and the mask keeps a negative hInstance from
        // sign-extending over it. With hInstance -1, the low half becomes 0xFFFFFFFF while the
        // high half keeps the collective bits. Null arguments throw NullPointerException from
        // length().
        long hCollective = SubjectUtil.computeSCode(collective, 0, collective
                .length());
        long hInstance = SubjectUtil.computeSCode(instance, 0,
                instance.length());
        return (hCollective << 32) | (hInstance & 0x0FFFFFFFFL);
    }

}
