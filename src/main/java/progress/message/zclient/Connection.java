package progress.message.zclient;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import progress.message.client.Credentials;
import progress.message.client.EBrokerRedirected;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EGeneralException;
import progress.message.client.EInauthenticBroker;
import progress.message.client.EInauthenticClient;
import progress.message.client.ENetworkFailure;
import progress.message.client.EUnknownBrokerHost;
import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.PlainSocket;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLSocket;
import progress.message.net.ssl.prAccessor;
import progress.message.util.ArrayUtil;

/**
 * A client's connection to the broker over tcp or SSL. A root connection owns the socket, its
 * ClientSender and ClientListener and channel 0; a child connection shares its parent's socket on
 * a channel of its own. connect blocks until the listener reports the outcome of the handshake.
 */
public class Connection extends BaseConnection
{
    private String appId;
    private Credentials credentials;
    private MessageHandler defaultHandler;
    private ClientSender clientSender;
    private ClientListener clientListener;
    private ClientSecurityContext securityContext;
    private long clientId;
    private int channel;
    private int lastChannel;
    private boolean connected;
    private boolean unusable;
    private boolean closing;
    private boolean delivering;
    private int failCode;
    private int failInfo;
    private boolean loadBalancing;
    private ClientData clientData;
    private String brokerURL;
    private long socketId;
    private long lastActivity;
    private long trackingCounter;
    private boolean flowControlDisabled;
    /** a child's replies come to its root's channel 0, so it numbers and keeps its jobs there */
    private Connection root = this;
    private JoinJob disconnectJob;
    private InternalHandler internalHandler;
    private final ClientQopCache qopCache = new ClientQopCache();
    private final SubjectSpace subjectSpace = new LargeSubjectSpace();
    private final RemoteEnvDispatcher sorter;
    private final Subject subjectTree = new Subject();
    private Hashtable jobs = new Hashtable();
    private final Hashtable subscriptions = new Hashtable();
    private final Vector handlers = new Vector();
    private final Vector sessions = new Vector();

    /**
     * @param appId the application id (rewritten by the broker for "$CONNECTION$" ids)
     * @param credentials user and password; null for a child connection
     * @param defaultHandler gets what no bound subject takes, and the drop event
     */
    public Connection(String appId, Credentials credentials, MessageHandler defaultHandler)
    {
        this.appId = appId;
        this.credentials = credentials;
        this.defaultHandler = defaultHandler;
        sorter = new RemoteEnvDispatcher(this, subjectSpace);
        sorter.defaultHandler(defaultHandler);
        addMessageHandler(defaultHandler);
    }

    public Listener getListener()
    {
        return clientListener;
    }

    public Sender getSender()
    {
        return clientSender;
    }

    /**
     * Connects to "tcp://host:port", "ssl://host:port" or "host:port" (port SessionConfig.PORT when
     * left out).
     * @param loadBalancing whether the broker may redirect the client elsewhere
     */
    public void connect(String url, boolean loadBalancing)
    {
        this.loadBalancing = loadBalancing;
        brokerURL = url;
        boolean ssl = url.startsWith("ssl://");
        String hp = url.startsWith("tcp://") || ssl ? url.substring(6) : url;
        int i = hp.lastIndexOf(':');
        try
        {
            String host = i < 0 ? hp : hp.substring(0, i);
            int port = i < 0 ? SessionConfig.PORT : Integer.parseInt(hp.substring(i + 1));
            socket = ssl ? sslSocket(host, port) : new PlainSocket(new Socket(host, port));
            clientSender = new ClientSender(this);
            clientListener = new ClientListener(this);
        }
        catch (UnknownHostException e)
        {
            throw new EUnknownBrokerHost(url);
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-5, SessionConfig.CONNECT_LOW_LEVEL_ERR + ": " + e);
        }
        startSender();
        startListener();
        synchronized (this)
        {
            while (!connected && failCode == 0)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    failCode = -22;
                }
            }
        }
        if (!connected)
            throwConnectFailure();
    }

    /**
     * An SSL socket of the provider SessionConfig.SSL_PROVIDER_CLASS, with the SSL settings of
     * SessionConfig.
     */
    private static ISSLSocket sslSocket(String host, int port) throws IOException
    {
        ISSLImpl impl;
        try
        {
            impl = (ISSLImpl) Class.forName(SessionConfig.SSL_PROVIDER_CLASS).newInstance();
        }
        catch (Exception e)
        {
            throw new IOException(MessageFormat.format(prAccessor.getString("STR004"),
                new Object[] { SessionConfig.SSL_PROVIDER_CLASS }));
        }
        ISSLControl control = impl.createSSLClientControl();
        if (!control.configureCipherSuites(null) || SessionConfig.SSL_CLIENT_CERTIFICATES != null
            && !control.configureKeyAndCertificate(SessionConfig.SSL_CLIENT_CERTIFICATES, "PKCS12", null, null,
                SessionConfig.SSL_PRIVATE_KEY_PASSWORD)
            || !control.configureTrustDecider(SessionConfig.SSL_CA_CERTIFICATES, null))
            throw new IOException(prAccessor.getString("STR001"));
        return impl.createSSLSocket(host, port, control);
    }

    /**
     * Tries the brokers in turn (in random order if asked) until one accepts.
     */
    public void connect(String[] urls, boolean loadBalancing, boolean randomize, int[] factors,
                        ClientData clientData)
    {
        this.clientData = clientData;
        List list = new Vector(java.util.Arrays.asList(urls));
        if (randomize)
            Collections.shuffle(list);
        for (int i = 0; ; i++)
        {
            try
            {
                connect((String) list.get(i), loadBalancing);
                return;
            }
            catch (ENetworkFailure e)
            {
                failCode = 0;
                unusable = false;
                if (i == list.size() - 1)
                    throw e;
            }
        }
    }

    public void connect(Connection parent)
    {
        connect(parent, parent.getClientId());
    }

    /**
     * Connects on a new channel of the parent's socket: a connect mgram [3, uid, appId] opens the
     * channel at the broker, and the reply to a ping sent behind it confirms it.
     */
    public void connect(Connection parent, long clientId)
    {
        socket = parent.socket;
        root = parent.root;
        jobs = root.jobs;
        clientSender = parent.clientSender;
        clientListener = parent.clientListener;
        if (credentials == null)
            credentials = parent.credentials;
        channel = root.newChannelNumber();
        clientSender.newChannel(this, channel);
        clientListener.newChannel(this, channel);
        ClientSecurityContext psc = parent.getSecurityContext();
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeByte(3);
            out.writeUTF(psc.getUid());
            out.writeUTF(appId);
            clientSender.send(MgramFactory.getMgramFactory().buildConnectMgram(bos.toByteArray(), channel));
        }
        catch (IOException e)
        {
            throw new ENetworkFailure(-5, e.toString());
        }
        Publication witness = new Publication(this, null);
        long t = nextTrackingNumber();
        addJob(t, witness);
        byte[] b = new byte[8];
        ArrayUtil.writeLong(b, 0, t);
        clientSender.send(MgramFactory.getMgramFactory().buildPingRequest(b, channel));
        witness.join();
        ClientSecurityContext sc = new ClientSecurityContext(null, psc.getUid(), appId, clientId,
            psc.isSecurityEnabled(), false, null, null, parent.getClientId());
        sc.setDirectedAddr(psc.getDirectedAddr());
        sc.setDirectedAddrString(psc.getDirectedAddrString());
        clientListener.setupSecurity(sc, channel); // the socket's keys, for secure mgrams on this channel
        connectSuccess(sc);
    }

    synchronized int newChannelNumber()
    {
        return ++lastChannel;
    }

    public synchronized void connectSuccess(ClientSecurityContext sc)
    {
        securityContext = sc;
        clientId = sc.getClientId();
        internalHandler = new InternalHandler();
        internalHandler.bind(sc.getDirectedAddrString() + ".#");
        // QOP notices come to the same address under the QopCache operation
        internalHandler.bind(sc.getDirectedAddrString().replaceFirst(SessionConfig.REPLY_OP,
            SessionConfig.QOPCACHE_OP));
        internalHandler.attach(this); // replies are delivered whether or not delivery is started
        internalHandler.startDelivery();
        connected = true;
        notifyAll();
    }

    public synchronized void connectFailed(int code, int info)
    {
        failCode = code;
        failInfo = info;
        notifyAll();
    }

    /**
     * Throws the exception the failure code names: -15 version, -25 inauthentic client, -26
     * inauthentic broker, -34 redirect; the others are network failures.
     */
    private void throwConnectFailure()
    {
        unusable = true;
        switch (failCode)
        {
        case -15:
            throw new EBrokerVersionMismatch(failInfo, 23);
        case -25:
            throw new EInauthenticClient();
        case -26:
            throw new EInauthenticBroker();
        case -34:
            throw new EBrokerRedirected(brokerURL);
        case -5:
            throw new ENetworkFailure(failCode, SessionConfig.CONNECT_DROPPED);
        default:
            throw new ENetworkFailure(failCode, SessionConfig.CONNECT_UNKNOWN_CODE + ": " + failCode);
        }
    }

    public void setNewBrokerURL(String url)
    {
        brokerURL = url;
    }

    public String getBrokerURL()
    {
        return brokerURL;
    }

    public boolean checkAppUrl()
    {
        return loadBalancing;
    }

    public ClientData getClientData()
    {
        return clientData;
    }

    public void setSocketId(long socketId)
    {
        this.socketId = socketId;
    }

    public byte getBrokerSessionVer()
    {
        return clientListener.getBrokerSessionVer();
    }

    public void setApplet(Applet applet)
    {
    }

    /**
     * Sends the disconnect request; with wait, blocks until the broker's reply (at most
     * SessionConfig.DISCONNECT_TIMEOUT seconds). Then releases the connection.
     */
    public void disconnect(boolean wait)
    {
        if (!connected)
            return;
        closing = true;
        disconnectJob = new JoinJob();
        clientSender.send(MgramFactory.getMgramFactory().buildDisconnectRequest(channel, wait));
        if (wait)
        {
            try
            {
                disconnectJob.join(SessionConfig.DISCONNECT_TIMEOUT);
            }
            catch (EGeneralException e)
            {
            }
        }
        cleanUp();
    }

    /** the broker's reply to the disconnect request */
    public void handleReply()
    {
        if (disconnectJob != null)
            disconnectJob.setStatus(0);
    }

    /**
     * Releases the connection without telling the broker: its channel leaves the socket, which is
     * closed when no channel is left.
     */
    public void cleanUp()
    {
        boolean live;
        synchronized (this)
        {
            live = !unusable && clientSender != null;
            closing = true;
            connected = false;
            unusable = true;
        }
        stopDelivery();
        if (internalHandler != null)
            internalHandler.stopDelivery();
        if (live)
        {
            clientListener.clearChannel(channel);
            if (!clientSender.kill(true, channel))
                close();
        }
        failJobs();
    }

    public void notifyDisconnect(int reason, int info)
    {
        brokerConnectionLost(reason, info);
    }

    public void disconnectReceived()
    {
        brokerConnectionLost(-5, 0);
    }

    /**
     * The broker is lost: pending jobs fail, the connection becomes unusable and the default
     * handler gets the "$SYS.client.brokerConnectionDropped" event.
     */
    public void brokerConnectionLost(int code, int info)
    {
        synchronized (this)
        {
            if (unusable)
                return;
            connected = false;
            unusable = true;
        }
        failJobs();
        if (!closing)
            defaultHandler.handleEnvelope(new Envelope(
                new Message(SessionConfig.getClientPrefix() + "brokerConnectionDropped")));
    }

    private void failJobs()
    {
        Vector all = new Vector();
        synchronized (jobs)
        {
            // a child shares its root's table: it fails only its own jobs, the root all of them
            for (Iterator i = jobs.values().iterator(); i.hasNext(); )
            {
                Job job = (Job) i.next();
                if (root == this || job.owner == this)
                {
                    all.addElement(job);
                    i.remove();
                }
            }
        }
        for (int i = 0; i < all.size(); i++)
            ((Job) all.elementAt(i)).setStatus(-5);
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isUnusable()
    {
        return unusable;
    }

    // identity

    public Credentials getCredentials()
    {
        return credentials;
    }

    public String getApplicationId()
    {
        return securityContext != null ? securityContext.getAppid() : appId;
    }

    public String getEffectiveUid()
    {
        return securityContext != null ? securityContext.getUid() : credentials.getName();
    }

    public long getClientId()
    {
        return clientId;
    }

    public byte[] getClientAddr()
    {
        return securityContext.getDirectedAddr();
    }

    public String getClientAddrSubject()
    {
        return securityContext.getDirectedAddrString();
    }

    public String getAdminPrefix()
    {
        return SessionConfig.getAdminPrefix(getEffectiveUid(), getApplicationId());
    }

    public ClientSecurityContext getSecurityContext()
    {
        return securityContext;
    }

    /** the broker's QOP notices come once per socket: a child connection reads its root's cache */
    public ClientQopCache getQopCache()
    {
        return root.qopCache;
    }

    public int getChannel()
    {
        return channel;
    }

    // threads and plumbing

    public ClientSender getClientSender()
    {
        return clientSender;
    }

    public ClientListener getClientListener()
    {
        return clientListener;
    }

    RemoteEnvDispatcher getMessageSorter()
    {
        return sorter;
    }

    RemoteEnvDispatcher getRemoteEnvDispatcher()
    {
        return sorter;
    }

    SubjectSpace getSubjectSpace()
    {
        return subjectSpace;
    }

    public Subject getSubjectTree()
    {
        return subjectTree;
    }

    public void setPingInterval(long secs)
    {
        clientSender.setPingInterval(secs);
    }

    void updateTimestamp(long timestamp)
    {
        lastActivity = timestamp;
    }

    /**
     * Asks the broker to send this channel nothing below the given priority.
     */
    public void setMinEnqueuePriority(int priority)
    {
        clientSender.send(MgramFactory.getMgramFactory().buildFlowControlMgram((byte) priority, channel));
    }

    public boolean isFlowControlDisabled()
    {
        return flowControlDisabled;
    }

    public void setFlowControlDisabled(boolean disabled)
    {
        flowControlDisabled = disabled;
    }

    // tracking numbers and jobs (unsigned 32-bit tracking numbers)

    public synchronized long nextTrackingId()
    {
        if (root != this)
            return root.nextTrackingId();
        trackingCounter = (trackingCounter + 1) & 0xFFFFFFFFL;
        if (trackingCounter == 0)
            trackingCounter = 1;
        return trackingCounter;
    }

    public long nextTrackingNumber()
    {
        return nextTrackingId();
    }

    public void addJob(long tracking, Job job)
    {
        job.owner = this;
        jobs.put(Long.valueOf(tracking), job);
    }

    public Job getJob(long tracking)
    {
        return (Job) jobs.get(Long.valueOf(tracking));
    }

    /** takes the job out of the table */
    public Job findJob(long tracking)
    {
        return removeJob(tracking);
    }

    public Job removeJob(long tracking)
    {
        return (Job) jobs.remove(Long.valueOf(tracking));
    }

    int registerReply(ReplyJob job)
    {
        long t = nextTrackingId();
        addJob(t, job);
        return (int) t;
    }

    void registerPublication(long tracking, Publication pub)
    {
        addJob(tracking, pub);
    }

    void removePublication(long tracking)
    {
        removeJob(tracking);
    }

    Solicitation createSolicitation(Envelope env, MessageHandler handler)
    {
        Solicitation sol = new Solicitation(this, env, handler);
        long t = nextTrackingId();
        addJob(t, sol);
        sol.setTracking((int) t);
        return sol;
    }

    void cancelSolicit(long tracking)
    {
        removeJob(tracking);
    }

    void failPullJob(long tracking, Job job)
    {
        removeJob(tracking);
        job.setStatus(-5);
    }

    // outbound

    public void sendEnvelope(Envelope env)
    {
        clientSender.send(env, this);
    }

    public void sendEnvelopeTimed(Envelope env, long msecs)
    {
        clientSender.send(env, msecs, this);
    }

    void ackGuaranteedInTxn(long guarId, boolean hasTxn, int txnId, long timeout)
    {
        clientSender.send(MgramFactory.getMgramFactory().buildAck(guarId, clientId, (short) 0, true, guarId, hasTxn, txnId, channel));
    }

    void ackQmsg(long guarId, boolean hasTxn, int txnId, long timeout)
    {
        clientSender.send(MgramFactory.getMgramFactory().buildQAck(guarId, clientId, (short) 0, true, guarId,
            hasTxn, txnId, channel));
    }

    void ackQmsgInTxn(long guarId, boolean hasTxn, int txnId, long timeout)
    {
        ackQmsg(guarId, hasTxn, txnId, timeout);
    }

    // inbound dispatch, called by ClientListener

    /**
     * An ack (types 3, 14, 20): frees the sent copy and completes the job with the broker's error
     * code (0 for success).
     */
    void pullMgramReceived(IMgram mgram)
    {
        IAckHandle ack = mgram.getAckHandle();
        long tracking = ack.getTrackingNumber();
        clientSender.ack(tracking, mgram);
        Job job = removeJob(tracking);
        if (job != null)
            job.setStatus(ack.getErr());
    }

    void flowControlMgramReceived(IMgram mgram)
    {
        clientSender.setMinSendPriority(mgram.getFlowControlHandle().getMinPriority(), mgram.getChannel());
    }

    /**
     * Queue flow control: a request begins a resume (and is echoed), a reply completes it, a one-way
     * mgram blocks the queue.
     */
    void queueFlowControlMgramReceived(IMgram mgram) throws EMgramFormatError
    {
        if (mgram.isRequest())
            clientSender.onResumeBegin(mgram);
        else if (mgram.isReply())
            clientSender.onResumeComplete(mgram);
        else
            clientSender.onBlock(mgram);
    }

    /** control mgrams need nothing from the client */
    void handleControlMgram(IMgram mgram)
    {
    }

    void handleRequestMgram(IMgram mgram)
    {
    }

    void handleOneWayMgram(IMgram mgram)
    {
    }

    /**
     * The reply to a transaction request (type 8): short code, int tracking, int new txn id.
     */
    void handleReplyMgram(IMgram mgram)
    {
        Job job = removeJob(ArrayUtil.readInt(mgram.getPayload(), 2) & 0xFFFFFFFFL);
        if (job instanceof ReplyJob)
            ((ReplyJob) job).setReplyMgram(mgram);
    }

    // handlers, sessions, delivery

    public void addMessageHandler(MessageHandler handler)
    {
        handlers.addElement(handler);
        handler.attach(this);
        if (delivering)
            handler.startDelivery();
    }

    public void removeMessageHandler(MessageHandler handler)
    {
        handlers.removeElement(handler);
        handler.stopDelivery();
    }

    void registerSession(Session session)
    {
        sessions.addElement(session);
    }

    public Session getDefaultSession()
    {
        return defaultHandler.getSession();
    }

    /** the session of the handler of replies to this connection */
    public Session getInternalSession()
    {
        return internalHandler.getSession();
    }

    public void startDelivery()
    {
        delivering = true;
        for (int i = 0; i < handlers.size(); i++)
            ((MessageHandler) handlers.elementAt(i)).startDelivery();
    }

    public void stopDelivery()
    {
        delivering = false;
        for (int i = 0; i < handlers.size(); i++)
            ((MessageHandler) handlers.elementAt(i)).stopDelivery();
    }

    // subscriptions

    Object getSubscriptionLock()
    {
        return subscriptions;
    }

    Subscription getOrCreateSubscription(String subject)
    {
        Subscription sub = (Subscription) subscriptions.get(subject);
        if (sub == null)
            subscriptions.put(subject, sub = new Subscription(this, subject));
        sub.users++;
        return sub;
    }

    /** the subscriptions to subject; "#" gives them all */
    public Subscription[] getSubscriptions(String subject)
    {
        Vector v = new Vector();
        for (Enumeration e = subscriptions.elements(); e.hasMoreElements(); )
        {
            Subscription sub = (Subscription) e.nextElement();
            if (subject.equals("#") || subject.equals(sub.getSubjectName()))
                v.addElement(sub);
        }
        return (Subscription[]) v.toArray(new Subscription[v.size()]);
    }

    void removeSubscription(String subject)
    {
        subscriptions.remove(subject);
    }
}
