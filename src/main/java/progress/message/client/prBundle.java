/*
 * Supplies the client library's user-visible message texts as a fixed table from lookup keys to
 * texts. Each row pairs a String key with a TranslatableString that holds the English text plus
 * further arguments. The class adds no lookup logic of its own: its one method, getContents,
 * returns the single static table shared by every instance, so any code in ProgressResources that
 * calls it sees that array. The table is built once, when the class is initialized, and nothing in
 * this class modifies it afterwards.
 */
package progress.message.client;

import java.util.Locale;

import progress.message.resources.ProgressResources;
import progress.message.resources.TranslatableString;

/**
 * Adds only data and the getContents accessor to ProgressResources, so any key search, locale
 * selection or formatting comes from the superclass and not from this class. Adding a message
 * means adding a row to contents with a new key. Reusing a key would put two rows under one name,
 * and which row a lookup returns would then depend on the superclass.
 */
public class prBundle extends ProgressResources {
  /**
   * Instance field set to 1.0 on every construction, separate from the static table; no code in
   * this class reads or changes it.
   */
  double version = 1.0;
  /**
   * Declared without an initializer, so each new instance holds null here. This class never
   * assigns it, and getContents returns the same rows whatever its value.
   */
  Locale locale;
  /**
   * Returns the static contents reference directly rather than a copy, so every instance and every
   * caller share one array. Writing into the returned rows would change the messages seen by all
   * instances for the life of the class. For the same reason, every instance of this bundle yields
   * the same texts regardless of the locale field.
   */
  public Object[][] getContents() { return contents; }

  /**
   * Each row is a two-element array: a String key in slot 0 and a TranslatableString in slot 1.
   * The constructor takes the text first, then a name, a number, an empty string and a boolean
   * flag. Most rows pass 72 and true. The STR rows use other numbers with names such as
   * EInterrupted, and INCOMPATIBLE_VERSION alone passes an empty name, 0 and false. Texts
   * containing {0}, {1} or {2} take positional arguments in the MessageFormat style; for example,
   * CONN_ALREADY_EXISTS expects an ID and then a user. Texts ending in a space or ": " read as
   * prefixes for a detail appended after them.
   */
  static final Object[][] contents = {

    {"STR001", new TranslatableString("ANONYMOUS","Anonymous",22,"",true) },
    {"STR002", new TranslatableString("The session is already in a transaction","EAlreadyInTransaction",65,"",true) },
    {"STR003", new TranslatableString("{0}Broker is V{1}, Client is V{2} (Did you forget to use ssl:// in your connect string?)","EBrokerVersionMismatch",117,"",true) },
    {"STR004", new TranslatableString("No reason given.","EGeneralException",36,"",true) },
    {"STR005", new TranslatableString("No reason given.","EGeneralException",36,"",true) },
    {"STR006", new TranslatableString("Thread interrupted","EInterrupted",36,"",true) },
    {"STR007", new TranslatableString("Wrong message type","EMessageTypeMismatch",36,"",true) },
    {"STR008", new TranslatableString("An open connection has not been established","ENotConnected",72,"",true) },

    {"SESSION_IS_ASYNC", new TranslatableString("Synchronous Delivery or ConnectionConsumer not allowed on this session","jclient.Session",72,"",true) },
    {"SESSION_IS_SYNC", new TranslatableString("Asynchronous Delivery not allowed on this session","jclient.Session",72,"",true) },
    {"SESSION_IS_CC", new TranslatableString("This session is already used for connection consumer","jclient.Session",72,"",true) },
    {"INVALID_ACKMODE", new TranslatableString("Invalid acknowledgeMode","jclient.Session",72,"",true) },
    {"INVALID_TOPIC_NAME", new TranslatableString("Invalid topic name","jclient.TopicSubscriber",72,"",true) },
    {"PRI_OUT_RANGE", new TranslatableString("Priority out of range 0 to 9","jclient.QueueSender",72,"",true) },

    {"XMLUTIL_UNKNOWN_NODE", new TranslatableString("copyNode(): Unknown Node type code: {0}","jclient.XMLUtils",72,"",true) },

    {"XMLMESSAGE_001", new TranslatableString("getDocument() call failed. Unable to read Message body","jclient.XMLMessage",72,"",true) },
    {"XMLMESSAGE_002", new TranslatableString("getDocument() failed: unable to parse XML text","jclient.XMLMessage",72,"",true) },
    {"XMLMESSAGE_003", new TranslatableString("Failed to copy Document into com.ibm.xml.parser.TXDocument","jclient.XMLMessage",72,"",true) },
    {"XMLMESSAGE_004", new TranslatableString("marshal operation failed: unable to convert source org.w3c.dom.Document object to XML text","jclient.XMLMessage",72,"",true) },
    {"XMLMESSAGE_005", new TranslatableString("createXMLdomMessage() failed: unable to either find or instantiatiate an implementation of XMLdomMessage","jclient.XMLMessage",72,"",true) },
    {"XMLMESSAGE_006", new TranslatableString("setXMLdomMessageClassname() failed: XMLdomMessage has already been instantiated","jclient.XMLMessage",72,"",true) },

    {"NOT_AUTH_SEND", new TranslatableString("Not authorized to send to queue ","jclient.QueueSender",72,"",true) },
    {"DEST_Q_NULL", new TranslatableString("Invalid destination queue (null)","jclient.QueueSender",72,"",true) },
    {"DEST_Q_ALREADY_SET", new TranslatableString("Destination queue already identified in message","jclient.QueueSender",72,"",true) },
    {"NOT_AUTH_RECV", new TranslatableString("Not authorized to receive from queue ","jclient.QueueReceiver",72,"",true) },
    {"Q_RECEIVER_CLOSED", new TranslatableString("QueueReceiver is closed.","jclient.QueueReceiver",72,"",true) },
    {"SUBSCRIBER_CLOSED", new TranslatableString("TopicSubscriber is closed.","jclient.TopicSubscriber",72,"",true) },
    {"INVALID_PREFETCH_THRESHOLD", new TranslatableString("Invalid value: prefetch threshold cannot exceed prefetch count.","jclient.QueueReceiver",72,"",true) },
    {"MSG_BODY_WRITE_ONLY", new TranslatableString("Message Body is Write-Only","jclient.BytesMessage",72,"",true) },
    {"MSG_BODY_READ_ONLY", new TranslatableString("Message Body is Read-Only","jclient.BytesMessage",72,"",true) },
    {"INVALID_OBJECT_TYPE", new TranslatableString("Invalid Object Type","jclient.BytesMessage",72,"",true) },
    {"CONN_INVALID_USER", new TranslatableString("Invalid username","jclient.Connection",72,"",true) },
    {"CONN_ALREADY_EXISTS", new TranslatableString("A connection for ID \"{0}\" and user \"{1}\" already exists.","jclient.Connection",72,"",true) },

    {"CONN_INVALID_CLIENT_ID", new TranslatableString("Invalid client id: ","jclient.Connection",72,"",true) },
    {"CLIENT_ID_ALREADY_SET", new TranslatableString("ClientID already set. Cannot be set now. ","jclient.Connection",72,"",true) },
    {"DUR_SUB_ALREADY_ACTIVE", new TranslatableString("Subscriber Already Active","jclient.DurableSubscriber",72,"",true) },
    {"MAP_MSG_BODY_READ_ONLY", new TranslatableString("Message body is Read-Only","jclient.MapMessage",72,"",true) },
    {"MSG_INVALID_BODY_TYPE", new TranslatableString("Invalid Message Body Type","jclient.Message",72,"",true) },
    {"MSG_UNKNOWN_DEST_TYPE", new TranslatableString("Unknown destination type - ","jclient.Message",72,"",true) },
    {"MSG_DEST_NOT_TOPIC", new TranslatableString("Destination is not a Topic","jclient.Message",72,"",true) },
    {"MSG_DEST_NOT_Q", new TranslatableString("Destination is not a Queue","jclient.Message",72,"",true) },
    {"MSG_TYPE_CONVERSN_INVALID", new TranslatableString("Type Conversion is Invalid","jclient.Message",72,"",true) },
    {"MSG_PROPS_READ_ONLY", new TranslatableString("Message Properties are Read-Only","jclient.Message",72,"",true) },
    {"MSG_INVALID_OBJ_TYPE", new TranslatableString("Invalid Object Type","jclient.Message",72,"",true) },
    {"OBJ_MSG_READ_ONLY", new TranslatableString("Message is Read-Only","jclient.ObjectMessage",72,"",true) },
    {"SSN_EXCEPT_IN_MSG_LSTNR", new TranslatableString("Exception thrown in MessageListener: ","jclient.Session",72,"",true) },
    {"TOPIC_EMPTY", new TranslatableString("Topic is empty","jclient.DestUtil",72,"",true) },
    {"TOPIC_INVALID_CHARS", new TranslatableString("Topic contains invalid characters","jclient.DestUtil",72,"",true) },
    {"TOPIC_NAME_TOO_LONG", new TranslatableString("Topic name is too long. The maximum length is {0} characters.","jclient.DestUtil",72,"",true) },
    {"TOP_PUB_UNIDENT_TOPIC", new TranslatableString("Unidentified Topic","jclient.TopicPublisher",72,"",true) },
    {"TOP_PUB_ALREADY_SET", new TranslatableString("Topic already set for this TopicPublisher","jclient.TopicPublisher",72,"",true) },
    {"TOP_PUB_INVALID_CHARS", new TranslatableString("Publish Topic contains invalid characters","jclient.TopicPublisher",72,"",true) },

    {"PARSER_INVALID_ESCAPE_CHAR", new TranslatableString("Invalid escape character at line {0} column {1}.","jclient.parser.ASCII_UCodeESC_CharStream",72,"",true) },
    {"PARSER_INVALID_BOOLEAN_IDENT", new TranslatableString("Invalid Boolean Identifier","jclient.parser.BooleanIdentifier",72,"",true) },
    {"PARSER_INVALID_NUMERIC", new TranslatableString("Invalid Numeric Identifier","jclient.parser.NumericIdentifier",72,"",true) },
    {"QUEUE_EMPTY", new TranslatableString("Queue is empty","jclient.DestUtil",72,"",true) },
    {"QUEUE_INVALID_CHARS", new TranslatableString("Queue contains invalid characters","jclient.DestUtil",72,"",true) },
    {"QUEUE_NAME_TOO_LONG", new TranslatableString("Queue name is too long. The maximum length is {0} characters.","jclient.DestUtil",72,"",true) },
    {"QUEUE_INVALID_ACCESS", new TranslatableString("Access to system queue is disallowed.","jclient.DestUtil",72,"",true) },
    {"ROUTING_NAME_INVALID_CHARS", new TranslatableString("Routing node name contains invalid characters","jclient.DestUtil",72,"",true) },
    {"ROUTING_NAME_MULTI_HOP", new TranslatableString("Routing can only extend across a single routing connection.","jclient.DestUtil",72,"",true) },
    {"ROUTING_NAME_TOO_LONG", new TranslatableString("Routing node name is too long. The maximum length is {0} characters.","jclient.DestUtil",72,"",true) },
    {"DURABLESUBSCRIPTION_INVALID_TEMP_TOPIC", new TranslatableString("Can not create a durable subscription to a temporary topic","jclient.DurableSubscriber",72,"",true) },

    {"QUEUEBROWSER_CANNOT_USE_REMOTE_QUEUE", new TranslatableString("Cannot create QueueBrowser on remote queue.","jclient.QueueBrowser",72,"",true) },
    {"QUEUERECEIVER_CANNOT_USE_REMOTE_QUEUE", new TranslatableString("Cannot create QueueReceiver on remote queue.","jclient.QueueReceiver",72,"",true) },

    {"REMOTE_TOPIC_ILLEGAL", new TranslatableString("Topics cannot contain routing node information in this release.","jclient.Topic",72,"",true) },

    {"TOPICSUBSCRIBER_CANNOT_USE_REMOTE_TOPIC", new TranslatableString("Cannot create TopicSubscriber on remote topic.","jclient.TopicSubscriber",72,"",true) },
    {"DURABLESUBSCRIBER_CANNOT_USE_REMOTE_TOPIC", new TranslatableString("Cannot create DurableSubscriber on remote topic.","jclient.DurableSubscriber",72,"",true) },
    {"INCOMPATIBLE_VERSION", new TranslatableString("Incompatible storage version: ","",0,"",false) },

    {"NON_Q_RECEIVER", new TranslatableString("The message was not received by a javax.jms.QueueReceiver message consumer.","jclient.Message",72,"",true) },
    {"SINGLE_MSG_ACK_ONLY", new TranslatableString("acknowledgeAndForward is supported only by SINGLE_MESSAGE_ACKNOWLEDGE sessions.","jclient.Message",72,"",true) },
    {"DEST_MUST_BE_Q", new TranslatableString("Messages can be forwarded only to javax.jms.Queue destinations.","jclient.Message",72,"",true) },
    {"MESSAGE_ALREADY_ACKNOWLEDGED", new TranslatableString("Cannot acknowledge and forward an already acknowledged message.","jclient.Message",72,"",true) },
    {"NON_TRANSACTED", new TranslatableString("Session is non-transacted.","jclient.Session",72,"",true) },
    {"SESSION_CLOSED", new TranslatableString("The session is closed.","jclient.QueueSender",72,"",true) },
    {"CONNECTION_CLOSED", new TranslatableString("The connection is closed.","jclient.Connection",72,"",true) },
    {"SESSION_CLOSED_TXN_TIMEOUT", new TranslatableString("The session was closed because of transaction timeout.","jclient.Session",72,"",true) },
    {"APPID_TOO_LONG", new TranslatableString("ClintID + SubscriptionName too long","jclient.DurableSubscriber",72,"",true) },
    {"DISCARDABLE_INVALID", new TranslatableString("Invalid delivery mode DISCARDABLE","",72,"",true) },
    {"ID_INVALID_CHARACTERS", new TranslatableString("ID contains invalid characters","",72,"",true) },
    {"VERSION_MISMATCH", new TranslatableString("Version mismatch","jclient.Connection",72,"",true) }

  };

}
