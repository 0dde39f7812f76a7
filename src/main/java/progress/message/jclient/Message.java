/*
 * Keeps a JMS message's headers and properties in fields and its body in the envelope's zclient
 * message. An outbound envelope holds a Body whose raw bytes are rebuilt by wire on every request:
 * a four-byte big-endian length, then a serialized twelve-element header array, then the body.
 * createMessage reverses this on receipt: it reads the array under a class whitelist, chooses the
 * subclass from the body type and copies the header values into the new message's fields. The
 * destination, expiration and priority setters also update the envelope's subject or label, and
 * clone builds a fresh outbound envelope.
 */
package progress.message.jclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.EGeneralException;
import progress.message.client.prAccessor;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;

/**
 * A JMS message: headers and properties held here, the body in the envelope's message. On the
 * wire the body is preceded by a block with the body type, headers and properties.
 */
public class Message implements javax.jms.Message, Cloneable
{
    /** the one envelope; envelope, body and messageHolder are the names the subclasses use */
    Envelope envelope, body, messageHolder;
    /**
     * The received-message constructor sets all four flags true. setBodyReadOnly changes the first
     * three together, while propertiesReadOnly changes only through setPropertiesReadOnly and
     * clearProperties.
     */
    boolean readOnly, readable, bodyReadOnly, propertiesReadOnly;
    private String messageID, correlationID, type;
    private long timestamp, expiration;
    /**
     * A new message defaults to persistent delivery and priority 4; a received message takes both
     * values from its header block.
     */
    private int deliveryMode = javax.jms.DeliveryMode.PERSISTENT;
    private int priority = 4;
    private boolean redelivered;
    private Destination destination, replyTo;
    /**
     * Holds only String and the seven boxed types that setObjectProperty accepts, or whatever
     * Hashtable a received header block carried.
     */
    private Hashtable properties = new Hashtable();
    /**
     * The consumer set through setConsumer; acknowledge does nothing while it is null.
     */
    private MessageConsumer consumer;

    /** the classes a header block is made of */
    private static final java.util.List HEADER_CLASSES = Arrays.asList(new String[] {
        "[Ljava.lang.Object;", "java.lang.String", "java.lang.Number", "java.lang.Boolean",
        "java.lang.Byte", "java.lang.Short", "java.lang.Integer", "java.lang.Long",
        "java.lang.Float", "java.lang.Double", "java.util.Hashtable"});

    /**
     * The body of an outbound message: on the wire the header block of its message goes first.
     */
    static class Body extends progress.message.zclient.Message
    {
        /**
         * The message whose header fields are written ahead of the body each time the raw bytes
         * are requested.
         */
        Message owner;

        Body(Message owner, String subject, byte[] body)
        {
            super(subject, body);
            this.owner = owner;
        }

        /**
         * Rebuilds the whole wire form from super's bytes on each call, so headers set after the
         * Body was made still reach the wire.
         */
        public byte[] getRawBody()
        {
            return owner.wire(super.getRawBody(), super.getRawBodyLength());
        }

        /**
         * Serializes the headers again just to measure the result, 4 plus the header block plus
         * the body; calling both methods serializes twice.
         */
        public int getRawBodyLength()
        {
            return getRawBody().length;
        }
    }

    public Message()
    {
        // Body type 1 has no case in createMessage's switch, so a plain message arrives again as a
        // plain Message.
        this((short) 1);
    }

    Message(short bodyType)
    {
        // The Body receives this message as its owner before the constructor finishes, which works
        // because it reads the owner's fields only later, when raw bytes are requested.
        // setEnvelope must run before setBodyType, which goes through the envelope field.
        setEnvelope(new Envelope(new Body(this, null, null)));
        envelope.setBodyType(bodyType);
    }

    /** a received message: body and properties are read-only */
    Message(Envelope env)
    {
        setEnvelope(env);
        // With all flags true, property setters throw MessageNotWriteableException until
        // clearProperties runs.
        readOnly = readable = bodyReadOnly = propertiesReadOnly = true;
    }

    private void setEnvelope(Envelope env)
    {
        // The three fields are aliases of a single envelope and must always change together, as
        // they do here.
        envelope = body = messageHolder = env;
    }

    /** the header block followed by the body bytes */
    byte[] wire(byte[] b, int len)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            // The element order is the contract with createMessage, which reads indices 0 to 11 in
            // this same order. Destinations travel as prefixed names, not as objects.
            out.writeObject(new Object[] {Short.valueOf(envelope.getBodyType()), messageID,
                correlationID, type, Long.valueOf(timestamp), Long.valueOf(expiration),
                Integer.valueOf(deliveryMode), Integer.valueOf(priority),
                Boolean.valueOf(redelivered), destName(destination), destName(replyTo),
                properties});
            // Closing flushes the object stream's buffered block data into bos; without it,
            // toByteArray could miss the tail.
            out.close();
            byte[] h = bos.toByteArray();
            byte[] w = new byte[4 + h.length + len];
            // Big-endian length prefix: a 300-byte header block (0x12C) gives the bytes 0, 0, 1,
            // 44.
            w[0] = (byte) (h.length >> 24);
            w[1] = (byte) (h.length >> 16);
            w[2] = (byte) (h.length >> 8);
            w[3] = (byte) h.length;
            System.arraycopy(h, 0, w, 4, h.length);
            // An empty body skips the copy, so b may be null when len is 0.
            if (len > 0)
                System.arraycopy(b, 0, w, 4 + h.length, len);
            return w;
        }
        catch (Exception e)
        {
            // Any failure, including a JMSException from destName, becomes the unchecked
            // EGeneralException, since neither wire nor getRawBody declares checked exceptions.
            throw new EGeneralException(e.toString());
        }
    }

    private static String destName(Destination d) throws JMSException
    {
        // A topic named prices becomes "Tprices"; the one-letter prefix lets dest rebuild the
        // right kind of destination.
        if (d instanceof javax.jms.Topic)
            return "T" + ((javax.jms.Topic) d).getTopicName();
        // Null stays null; any other destination is treated as a queue and prefixed with Q.
        return d == null ? null : "Q" + ((javax.jms.Queue) d).getQueueName();
    }

    private static Destination dest(String s) throws JMSException
    {
        // A name produced by destName is never empty, so charAt(0) always finds the prefix; null
        // means the header was unset.
        if (s == null)
            return null;
        return s.charAt(0) == 'T' ? (Destination) new Topic(s.substring(1), true)
            : new Queue(s.substring(1), true);
    }

    /**
     * Builds the message a received envelope carries: its header block is read, the message gets a
     * copy of the envelope with the body after it (the envelope stays as it is for the next
     * consumer), and the class is chosen by the body type.
     */
    public static Message createMessage(Envelope env) throws JMSException
    {
        progress.message.zclient.Message z = env.getMessage();
        // The received bytes: the length prefix, then the header block, then the body.
        byte[] raw = z.getRawBody();
        Object[] h;
        try
        {
            // Reassembles the four-byte big-endian header length; input shorter than four bytes
            // throws here and is reported as a format error.
            int n = ((raw[0] & 0xFF) << 24) | ((raw[1] & 0xFF) << 16) | ((raw[2] & 0xFF) << 8)
                | (raw[3] & 0xFF);
            h = (Object[]) new ObjectInputStream(new ByteArrayInputStream(raw, 4, n))
            {
                protected Class resolveClass(ObjectStreamClass d)
                    throws IOException, ClassNotFoundException
                {
                    // Only the listed class names resolve, and any other class stops reading with
                    // InvalidClassException. java.lang.Number must stay listed because the boxed
                    // numbers' stream descriptors name it as their superclass.
                    if (!HEADER_CLASSES.contains(d.getName()))
                        throw new InvalidClassException(d.getName());
                    return super.resolveClass(d);
                }
            }.readObject();
            // The copy holds only the bytes after the header block, so subclasses see the bare
            // body.
            env = env.copy(Arrays.copyOfRange(raw, 4 + n, z.getRawBodyLength()));
        }
        catch (Exception e)
        {
            // Every failure while reading the prefix or the header block, or making the copy, is
            // reported as this single MessageFormatException, with the cause linked.
            String text = prAccessor.getString("MSG_INVALID_BODY_TYPE");
            JMSException je = new MessageFormatException(text);
            je.setLinkedException(e);
            throw je;
        }
        Message m;
        try
        {
            // Body types 0 and 2 to 7 choose a subclass; 1 and any unknown value give a plain
            // Message.
            switch (((Short) h[0]).shortValue())
            {
            case 0:
                m = new EnvelopeMessage(env);
                break;
            case 2:
                m = new BytesMessage(env);
                break;
            case 3:
                m = new MapMessage(env);
                break;
            case 4:
                m = new ObjectMessage(env);
                break;
            case 5:
                m = new StreamMessage(env);
                break;
            case 6:
                m = new TextMessage(env);
                break;
            case 7:
                m = new XMLMessage(env);
                break;
            default:
                m = new Message(env);
            }
        }
        catch (IOException e)
        {
            // A subclass constructor that cannot read its body reports IOException, which is
            // turned into a format error with the cause linked.
            JMSException je = new MessageFormatException(e.getMessage());
            je.setLinkedException(e);
            throw je;
        }
        // The body type is set on the copied envelope, so getBodyType there matches the header
        // block.
        env.setBodyType(((Short) h[0]).shortValue());
        // These indices match the order of the array written by wire.
        m.messageID = (String) h[1];
        m.correlationID = (String) h[2];
        m.type = (String) h[3];
        m.timestamp = ((Long) h[4]).longValue();
        m.expiration = ((Long) h[5]).longValue();
        m.deliveryMode = ((Integer) h[6]).intValue();
        m.priority = ((Integer) h[7]).intValue();
        m.redelivered = ((Boolean) h[8]).booleanValue();
        m.destination = dest((String) h[9]);
        m.replyTo = dest((String) h[10]);
        // The received Hashtable becomes the message's property table directly.
        m.properties = (Hashtable) h[11];
        return m;
    }

    /**
     * A copy with its own headers, properties and a new outbound envelope over a copy of the
     * body.
     */
    public Object clone()
    {
        try
        {
            // super.clone copies fields shallowly, so the consumer, destination and replyTo
            // objects stay shared with the original.
            Message m = (Message) super.clone();
            // The copy gets its own property table, so adding or removing properties on one
            // message does not affect the other.
            m.properties = (Hashtable) properties.clone();
            progress.message.zclient.Message z = envelope.getMessage();
            // The new Body names the clone as its owner, so its wire form carries the clone's
            // headers; even a received message clones into an outbound Body.
            Body b = new Body(m, z.getSubject(), z.getBody());
            // The clone gets its own label object, which its own setJMSExpiration and
            // setJMSPriority later update.
            m.setEnvelope(new Envelope(b, (Label) envelope.getLabel().clone()));
            // The body type is copied explicitly because the new envelope is built fresh.
            m.envelope.setBodyType(envelope.getBodyType());
            return m;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen while this class implements Cloneable.
            throw new InternalError();
        }
    }

    Object copyMessage()
    {
        // Same as clone, but without first writing a subclass body, unlike duplicate.
        return clone();
    }

    /** the copy that is sent, with the body written out first */
    Object duplicate() throws JMSException
    {
        // writeBody must come before clone, so a body held outside the envelope is already in the
        // envelope the copy takes its bytes from.
        writeBody();
        return clone();
    }

    /** writes a body kept outside the envelope into it before sending */
    void writeBody() throws JMSException
    {
    }

    Envelope getEnvelope()
    {
        return envelope;
    }

    MessageConsumer getConsumer()
    {
        return consumer;
    }

    void setConsumer(MessageConsumer consumer)
    {
        this.consumer = consumer;
    }

    void setBodyReadOnly(boolean b)
    {
        // The three body flags always move together; propertiesReadOnly is left alone.
        readOnly = readable = bodyReadOnly = b;
    }

    void setPropertiesReadOnly(boolean b)
    {
        propertiesReadOnly = b;
    }

    void updateTimestamp()
    {
        // Wall-clock milliseconds since the epoch, taken at call time.
        timestamp = System.currentTimeMillis();
    }

    /** "ID:" with the client name and the next request id of the connection */
    void assignMessageID(long clientId, Connection idSource, String clientName)
        throws EGeneralException, IOException
    {
        // With client name app, client id 7 and next request id 42, this gives "ID:app:7:42"; each
        // call asks idSource for a new request id.
        messageID = "ID:" + clientName + ":" + clientId + ":" + idSource.nextRequestId();
    }

    public void acknowledge() throws JMSException
    {
        // Without a consumer or its session, as for a message built locally, acknowledging does
        // nothing.
        if (consumer != null && consumer.session != null)
            consumer.session.acknowledgeMessages();
    }

    public void clearBody() throws JMSException
    {
        // Only the body is dropped and made writable; headers and properties stay as they are.
        envelope.getMessage().setBody(null);
        setBodyReadOnly(false);
    }

    // headers

    public String getJMSMessageID() throws JMSException
    {
        return messageID;
    }

    public void setJMSMessageID(String id) throws JMSException
    {
        messageID = id;
    }

    public long getJMSTimestamp() throws JMSException
    {
        return timestamp;
    }

    public void setJMSTimestamp(long t) throws JMSException
    {
        timestamp = t;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException
    {
        // The id is stored as a String; the byte form uses the platform default charset in both
        // directions.
        return correlationID == null ? null : correlationID.getBytes();
    }

    public void setJMSCorrelationIDAsBytes(byte[] id) throws JMSException
    {
        correlationID = id == null ? null : new String(id);
    }

    public String getJMSCorrelationID() throws JMSException
    {
        return correlationID;
    }

    public void setJMSCorrelationID(String id) throws JMSException
    {
        correlationID = id;
    }

    public Destination getJMSReplyTo() throws JMSException
    {
        return replyTo;
    }

    public void setJMSReplyTo(Destination d) throws JMSException
    {
        replyTo = d;
    }

    public Destination getJMSDestination() throws JMSException
    {
        return destination;
    }

    /** the destination's name is the subject the message is published on */
    public void setJMSDestination(Destination d) throws JMSException
    {
        destination = d;
        String name = destName(d);
        // The subject is the name without its T or Q prefix, so topic prices gives subject prices;
        // a null destination clears the subject.
        envelope.getMessage().setSubject(name == null ? null : name.substring(1));
    }

    public int getJMSDeliveryMode() throws JMSException
    {
        return deliveryMode;
    }

    public void setJMSDeliveryMode(int mode) throws JMSException
    {
        deliveryMode = mode;
    }

    public boolean getJMSRedelivered() throws JMSException
    {
        return redelivered;
    }

    public void setJMSRedelivered(boolean r) throws JMSException
    {
        redelivered = r;
    }

    public String getJMSType() throws JMSException
    {
        return type;
    }

    public void setJMSType(String t) throws JMSException
    {
        type = t;
    }

    public long getJMSExpiration() throws JMSException
    {
        return expiration;
    }

    public void setJMSExpiration(long t) throws JMSException
    {
        expiration = t;
        // Zero means no expiry and clears the label's date; any other value is taken as epoch
        // milliseconds.
        envelope.getLabel().setExpiration(t == 0 ? null : new Date(t));
    }

    public int getJMSPriority() throws JMSException
    {
        return priority;
    }

    public void setJMSPriority(int p) throws JMSException
    {
        priority = p;
        // The label stores the priority as a byte; JMS priorities 0 to 9 fit unchanged.
        envelope.getLabel().setPriority((byte) p);
    }

    // properties, with the JMS conversions

    public void clearProperties() throws JMSException
    {
        properties.clear();
        // Clearing also makes the properties writable again, which is how a received message's
        // properties become editable.
        propertiesReadOnly = false;
    }

    public boolean propertyExists(String name) throws JMSException
    {
        return properties.containsKey(name);
    }

    public Enumeration getPropertyNames() throws JMSException
    {
        // Enumerates the keys of the live property table.
        return properties.keys();
    }

    public Object getObjectProperty(String name) throws JMSException
    {
        return properties.get(name);
    }

    /** the value if it is a String, null or of one of the types given, else the conversion fails */
    private Object get(String name, Class[] types) throws JMSException
    {
        Object v = properties.get(name);
        // Null and strings go on to the caller's parse; any other value must be one of the allowed
        // types.
        if (v == null || v instanceof String)
            return v;
        // Only widening is allowed: a Short read with getIntProperty passes, while an Integer read
        // with getShortProperty throws MessageFormatException.
        for (int i = 0; i < types.length; i++)
            if (types[i].isInstance(v))
                return v;
        throw new MessageFormatException(prAccessor.getString("MSG_TYPE_CONVERSN_INVALID"));
    }

    /**
     * The allowed source types for each getter; every list holds only types that widen to the
     * target without loss of range.
     */
    private static final Class[] BOOLEAN = {Boolean.class};
    private static final Class[] BYTE = {Byte.class};
    private static final Class[] SHORT = {Byte.class, Short.class};
    private static final Class[] INT = {Byte.class, Short.class, Integer.class};
    private static final Class[] LONG = {Byte.class, Short.class, Integer.class, Long.class};
    private static final Class[] FLOAT = {Float.class};
    private static final Class[] DOUBLE = {Float.class, Double.class};

    public boolean getBooleanProperty(String name) throws JMSException
    {
        Object v = get(name, BOOLEAN);
        // A missing property gives false, since Boolean.valueOf(null) is false; any string other
        // than true, ignoring case, also gives false.
        return v instanceof Boolean ? ((Boolean) v).booleanValue()
            : Boolean.valueOf((String) v).booleanValue();
    }

    public byte getByteProperty(String name) throws JMSException
    {
        Object v = get(name, BYTE);
        // A string is parsed, so "12" gives 12, while "abc" or a missing property ends in
        // NumberFormatException.
        return v instanceof Number ? ((Number) v).byteValue() : Byte.parseByte((String) v);
    }

    public short getShortProperty(String name) throws JMSException
    {
        Object v = get(name, SHORT);
        return v instanceof Number ? ((Number) v).shortValue() : Short.parseShort((String) v);
    }

    public int getIntProperty(String name) throws JMSException
    {
        Object v = get(name, INT);
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt((String) v);
    }

    public long getLongProperty(String name) throws JMSException
    {
        Object v = get(name, LONG);
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong((String) v);
    }

    public float getFloatProperty(String name) throws JMSException
    {
        Object v = get(name, FLOAT);
        // Only Float values or strings convert; a stored Double throws MessageFormatException,
        // because converting it would narrow.
        return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat((String) v);
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        Object v = get(name, DOUBLE);
        return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble((String) v);
    }

    public String getStringProperty(String name) throws JMSException
    {
        Object v = properties.get(name);
        // Any stored value converts through toString, so an Integer 5 reads as "5"; a missing
        // property gives null.
        return v == null ? null : v.toString();
    }

    public void setObjectProperty(String name, Object value) throws JMSException
    {
        // The read-only check comes first, so a received message rejects even values of a valid
        // type.
        if (propertiesReadOnly)
            throw new MessageNotWriteableException(prAccessor.getString("MSG_PROPS_READ_ONLY"));
        Class c = value == null ? null : value.getClass();
        // The class must match exactly; null fails too, because its class is null, so no property
        // can hold null.
        if (c != String.class && c != Boolean.class && c != Byte.class && c != Short.class
            && c != Integer.class && c != Long.class && c != Float.class && c != Double.class)
            throw new MessageFormatException(prAccessor.getString("MSG_INVALID_OBJ_TYPE"));
        properties.put(name, value);
    }

    public void setBooleanProperty(String name, boolean v) throws JMSException
    {
        // Each typed setter boxes its value and goes through setObjectProperty, so the read-only
        // and type checks apply to all of them.
        setObjectProperty(name, Boolean.valueOf(v));
    }

    public void setByteProperty(String name, byte v) throws JMSException
    {
        setObjectProperty(name, Byte.valueOf(v));
    }

    public void setShortProperty(String name, short v) throws JMSException
    {
        setObjectProperty(name, Short.valueOf(v));
    }

    public void setIntProperty(String name, int v) throws JMSException
    {
        setObjectProperty(name, Integer.valueOf(v));
    }

    public void setLongProperty(String name, long v) throws JMSException
    {
        setObjectProperty(name, Long.valueOf(v));
    }

    public void setFloatProperty(String name, float v) throws JMSException
    {
        setObjectProperty(name, Float.valueOf(v));
    }

    public void setDoubleProperty(String name, double v) throws JMSException
    {
        setObjectProperty(name, Double.valueOf(v));
    }

    public void setStringProperty(String name, String v) throws JMSException
    {
        setObjectProperty(name, v);
    }
}
