package progress.message.zclient;

import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.Date;

import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.ArrayUtil;

/**
 * A message with its delivery label. An inbound envelope wraps the mgram it came in; an outbound
 * one builds its mgram in sync.
 */
public class Envelope implements Cloneable
{
    /** set by the dispatcher: whether the subject agrees with the routed destination */
    public boolean m_subject_ok = true;

    private IMgram mgram;
    private Message message;
    private Label label;
    private boolean inbound;
    private boolean guaranteed;
    private boolean acknowledged;
    private boolean redispatched;
    /**
     * This is the mgram type that sync uses unless setPtp changes it. isQueueMessage is false for
     * this default.
     */
    private byte ptp = 2;
    private short bodyType;
    private long tracking;
    private long timestamp;
    /**
     * -1 means no transaction. sync calls setTxn only for other values.
     */
    private int txnId = -1;
    private byte[] destAddr;
    private int destAddrFmt;
    private long requestTracking;
    private byte[] requestAddr;
    private String requestAddrSubject;
    private Envelope request;
    private RemoteEnvDispatcher dispatcher;
    private boolean bytesReleased;
    /** the envelope a handler's copy was made of; it keeps the flow-control bookkeeping */
    private Envelope original;

    public Envelope(IMessage message)
    {
        this(message, new Label());
    }

    public Envelope(IMessage message, Label label)
    {
        this.message = (Message) message;
        this.label = label;
    }

    /**
     * Wraps a received mgram: the message gets its subject and payload, the label its attributes.
     */
    public Envelope(IMgram mgram, boolean inbound, Connection connection, IMessageProtection protection)
        throws EIntegrityCompromised, UTFDataFormatException
    {
        this.mgram = mgram;
        this.inbound = inbound;
        message = new Message(mgram.getSubject(), mgram.getRawBody());
        label = new Label();
        label.setPriority(mgram.getPriority());
        label.setPersistent(mgram.isJMSPersistent());
        label.setReplyPriority((byte) mgram.getReplyPriority());
        label.setRouteLimit(mgram.getRouteLimit());
        // The label gets an expiration only when the mgram carries a TTE. Otherwise the expiration
        // stays null.
        if (mgram.isTTE())
            label.setExpiration(new Date(mgram.getTTE()));
        guaranteed = mgram.isGuarenteed();
        ptp = mgram.getType();
    }

    public Object clone()
    {
        try
        {
            // super.clone is shallow, so the mgram, the address arrays and the original link are
            // shared. Only the message and the label are copied below.
            Envelope copy = (Envelope) super.clone();
            if (message != null)
                copy.message = (Message) message.clone();
            if (label != null)
                copy.label = (Label) label.clone();
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Not reached, since the class implements Cloneable.
            return null;
        }
    }

    /**
     * A copy for one handler with its own message over body; its handlerDone is this envelope's.
     */
    public Envelope copy(byte[] body)
    {
        Envelope copy = (Envelope) clone();
        // This needs a message: clone leaves copy.message null when this envelope has none.
        copy.message.setBody(body);
        // Handler copies forward handlerDone to this envelope, so the delivery's bytes are
        // released once however many copies exist.
        copy.original = this;
        return copy;
    }

    public Message getMessage()
    {
        return message;
    }

    public Label getLabel()
    {
        return label;
    }

    public void setLabel(Label label)
    {
        this.label = label;
    }

    public IMgram getMgram()
    {
        return mgram;
    }

    public int length()
    {
        return mgram != null ? mgram.length() : message.length();
    }

    public void setBodyType(short bodyType)
    {
        this.bodyType = bodyType;
    }

    public short getBodyType()
    {
        return bodyType;
    }

    /** sets the mgram type: 11 tracking message, 12 queue message, 13 queue get */
    public void setPtp(byte type)
    {
        ptp = type;
    }

    public boolean isQueueMessage()
    {
        return ptp == 11 || ptp == 12;
    }

    public byte[] getDestAddr()
    {
        // An address set with setDestAddr overrides the mgram's. With neither, the result is null.
        return destAddr != null || mgram == null ? destAddr : mgram.getDestinationAddress();
    }

    public int getDestAddrFmt()
    {
        return destAddr != null || mgram == null ? destAddrFmt : mgram.getDestinationAddressFormat();
    }

    public void setDestAddr(byte[] addr, int fmt)
    {
        destAddr = addr;
        destAddrFmt = fmt;
    }

    public byte[] getReplyToAddr()
    {
        return mgram == null ? requestAddr : mgram.getReplyToAddress();
    }

    public int getReplyToAddrFmt()
    {
        // Without an mgram the format is always 3, whether or not requestAddr is set.
        return mgram == null ? 3 : mgram.getReplyToAddressFormat();
    }

    public String getRouting()
    {
        return sideband() == null ? null : sideband().getRouting();
    }

    /** a message for the broker this client is on, not routed to another one */
    public boolean isLocal()
    {
        // This is also true for an envelope with no mgram, since it then has no sideband.
        return getRouting() == null;
    }

    public long getBrokerID()
    {
        return sideband() == null ? 0 : sideband().getBrokerID();
    }

    public long getConnectionAndLocalID()
    {
        return sideband() == null ? 0 : sideband().getConnectionAndLocalID();
    }

    private SidebandData sideband()
    {
        // An outbound envelope has no sideband before sync, so callers see null routing and zero
        // IDs.
        return mgram == null ? null : mgram.getSidebandData();
    }

    public void setRequest(long tracking, byte[] clientAddr, String clientAddrSubject)
    {
        requestTracking = tracking;
        requestAddr = clientAddr;
        requestAddrSubject = clientAddrSubject;
    }

    public void setReply(Envelope request)
    {
        this.request = request;
    }

    public boolean isRequest()
    {
        // Once an mgram exists, its flags decide. Before that, setRequest decides here and
        // setReply decides in isReply.
        return mgram != null ? mgram.isRequest() : requestAddr != null;
    }

    public boolean isReply()
    {
        return mgram != null ? mgram.isReply() : request != null;
    }

    public int getReplyTracking() throws ENoTrackingNum
    {
        // An outbound envelope has no mgram until sync, so it has no reply tracking yet.
        if (mgram == null)
            throw new ENoTrackingNum();
        return mgram.getReplyTracking();
    }

    /** nothing to prepare: the mgram is built when the sender syncs the envelope */
    public void prepareForSend()
    {
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setTracking(long tracking)
    {
        this.tracking = tracking;
    }

    public void setTxnId(int txnId)
    {
        this.txnId = txnId;
    }

    /**
     * Builds the mgram of an outbound envelope on the connection's channel; the tracking number,
     * if any, goes into the last 8 bytes of the mgram id. A subject the broker's QOP notices give a
     * protection level above zero is sent secure with the given protection.
     */
    public void sync(Connection connection, IMessageProtection protection) throws IOException
    {
        // A received envelope keeps the mgram it came in. A new one is built only after
        // markRedispatched.
        if (inbound && !redispatched)
            return;
        // Each call builds a fresh mgram from the current message and label.
        IMgram m = MgramFactory.getMgramFactory().createMgram(true);
        m.setType(ptp);
        m.setChannel(connection.getChannel());
        m.setPriority(label.getPriority());
        m.setReplyPriority(label.getReplyPriority());
        m.setRouteLimit(label.getRouteLimit());
        m.setJMSPersistent(label.isPersistent());
        if (label.getExpiration() != null)
            m.setTTE(label.getExpiration().getTime());
        m.setSubject(message.getSubject());
        m.setBody(message.getRawBody(), message.getRawBodyLength());
        if (destAddr != null)
        {
            m.setDestinationAddress(destAddr);
            m.setDestinationAddressFormat(destAddrFmt);
        }
        if (requestAddr != null)
            m.setRequest(requestTracking, requestAddr, requestAddrSubject);
        if (request != null)
            m.setReply(request.getMgram());
        // Tracking 0 means none, and then no id is set. For tracking 5, id bytes 0-7 stay zero and
        // bytes 8-15 hold 5.
        if (tracking != 0)
        {
            byte[] id = new byte[16];
            ArrayUtil.writeLong(id, 8, tracking);
            m.setID(id);
        }
        if (txnId != -1)
            m.setTxn(txnId);
        String subject = message.getSubject();
        // Without a protection or a subject, no QOP lookup is made and the mgram is never marked
        // secure.
        IQop qop = protection == null || subject == null ? null
            : connection.getQopCache().find(SubjectUtil.computeMatchVector(subject), subject);
        // A subject with no QOP entry, or with protection 0, is sent unsecured.
        if (qop != null && qop.getProtection() > 0)
            m.setMgramSecure(protection);
        m.sync();
        // The mgram is stored only after m.sync returns, so an IOException keeps the previous
        // mgram.
        mgram = m;
    }

    public boolean isGuaranteed()
    {
        return guaranteed;
    }

    public void setGuaranteed(boolean guaranteed)
    {
        this.guaranteed = guaranteed;
    }

    /** the broker's tracking number of a guaranteed delivery, or the tracking of an outbound one */
    public long getGuarTracking()
    {
        // An inbound envelope reads this from its mgram. An outbound one returns 0 until
        // setTracking.
        return inbound ? mgram.getGuarenteedTrackingNum() : tracking;
    }

    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    /** whether the broker forwarded the ack for this delivery itself */
    public boolean forwardAcknowledged()
    {
        return false;
    }

    /**
     * Acknowledges a guaranteed delivery to the broker (type 3).
     */
    public void sendAck(Connection connection, boolean noFlush, boolean fromTxn)
    {
        // The same tracking number fills both tracking arguments of the ack.
        long guar = getGuarTracking();
        connection.getClientSender().send(MgramFactory.getMgramFactory().buildAck(guar, connection.getClientId(),
            (short) 0, true, guar, false, 0, connection.getChannel()));
        // This is set only after send returns.
        acknowledged = true;
    }

    public boolean isDuplicate()
    {
        // True only after markRedispatched, which sync also takes as the cue to rebuild the mgram.
        return redispatched;
    }

    public boolean isSuccessor()
    {
        return mgram != null && mgram.isSuccessor();
    }

    void setDispatcher(RemoteEnvDispatcher dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    void dispatchDone()
    {
    }

    void markRedispatched()
    {
        redispatched = true;
    }

    /**
     * Called once a handler is done with the envelope: its bytes are released from the
     * dispatcher's input limit.
     */
    public synchronized void handlerDone(boolean guaranteed, boolean unused)
    {
        // A copy holds its own lock while it takes the original's, so locks are always taken child
        // before parent.
        if (original != null)
            original.handlerDone(guaranteed, unused);
        else if (dispatcher != null && !bytesReleased)
        {
            // The flag is set before the release, so a second handlerDone on this envelope or on
            // any of its copies releases nothing.
            bytesReleased = true;
            // This releases the length and priority as they are at this moment.
            dispatcher.releaseBytes(length(), label.getPriority());
        }
    }

    public String toString()
    {
        return "Envelope[" + (message == null ? null : message.getSubject()) + "]";
    }
}
