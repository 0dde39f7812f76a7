// Stands for the message broker: a small broker for tests and trials over tcp or SSL on the loopback
// address (SSL through the project's SSL provider: its createSSLServerSocket and server control).
// It does the broker's side of connect (version exchange, handshake with or without user lookup,
// connect success and first ping), ping replies, child channels and disconnect, with the project's
// own ClientConnectHandshaker, ConnectData and ClientSecurityContext; and publish/subscribe on the
// project's SubjectSpace: acks of tracked mgrams, requests and replies, guaranteed delivery held
// until acknowledged, and the admin requests subscribe, unsubscribe, isOperationAllowed and
// getConnectionID; local and XA transactions, whose publications and acks wait for the commit;
// message protection (QOP) of the subjects given at start, with the project's crypto classes.
// Point-to-point (queue section at the end): queue store, sends, gets, acks, browse, receiver
// selectors (the project's selector parser), temporary queues and the queue admin requests.
package broker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.transaction.xa.Xid;

import progress.message.client.EInauthenticClient;
import progress.message.crypto.MessageProtection;
import progress.message.crypto.SecureInputStream;
import progress.message.crypto.SecureOutputStream;
import progress.message.jclient.parser.MessageSelector;
import progress.message.jclient.parser.ParseException;
import progress.message.jclient.parser.Selector;
import progress.message.msg.IAckHandle;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.msg.v24.Mgram;
import progress.message.net.ISocket;
import progress.message.net.PlainSocket;
import progress.message.net.ssl.ISSLControl;
import progress.message.net.ssl.ISSLImpl;
import progress.message.net.ssl.ISSLServerSocket;
import progress.message.util.ArrayUtil;
import progress.message.xa.TxnInfo;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.ClientConnectHandshaker;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ConnectData;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageProtection;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.Listener;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.SearchResults;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SidebandData;
import progress.message.zclient.SubjectSpace;
import progress.message.zclient.SubjectUtil;

/**
 * Usage: java broker.Broker [-qop SUBJECT=LEVEL[,SUBJECT=LEVEL ...]] [-ssl PKCS12-FILE PASSWORD
 * CA-CERTIFICATES] PORT [user=password ...].
 * With users given, clients must log in as one of them (user lookup); without, any uid is accepted.
 * Over SSL, clients must present a certificate the CA certificates vouch for, and users are needed
 * (a client over SSL refuses a broker that skips the login). With -qop and users, messages on the
 * subjects given a level above 0 travel protected (QOP) between each client and the broker.
 */
public class Broker extends Thread
{
    private final ServerSocket server;
    private final ISSLServerSocket ssl;
    private final Map users;
    private final Vector links = new Vector();
    private long nextId;
    private long nextSeq;
    private final SubjectSpace space = new SubjectSpace(100);
    private final Vector subs = new Vector();
    private final Map addrs = new HashMap(); // directed address codes -> Link
    private final Map qop = new HashMap(); // protected subject -> its QOP level

    public Broker(int port, Map users) throws IOException
    {
        this(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), null, users);
    }

    /** a broker on an SSL server socket (see sslServer) */
    public Broker(ISSLServerSocket ssl, Map users)
    {
        this(ssl.getImpl(), ssl, users);
    }

    private Broker(ServerSocket server, ISSLServerSocket ssl, Map users)
    {
        super("Broker");
        setDaemon(true);
        this.server = server;
        this.ssl = ssl;
        this.users = users;
    }

    /**
     * An SSL server socket on the loopback address, from the provider SessionConfig.SSL_PROVIDER_CLASS:
     * the broker's key and certificates from a PKCS12 file, the CA certificates for the clients'.
     */
    public static ISSLServerSocket sslServer(String p12, String password, String caCerts, int port) throws Exception
    {
        ISSLImpl impl = (ISSLImpl) Class.forName(SessionConfig.SSL_PROVIDER_CLASS).newInstance();
        ISSLControl control = impl.createSSLServerControl();
        if (!control.configureCipherSuites(null) || !control.configureKeyAndCertificate(p12, "PKCS12", null, null, password)
            || !control.configureTrustDecider(caCerts, null))
            throw new IOException("SSL settings refused");
        return impl.createSSLServerSocket(InetAddress.getLoopbackAddress(), port, 50, control);
    }

    /** protects a subject at a QOP level for the clients that connect from now on */
    public void protect(String subject, int level)
    {
        qop.put(subject, Integer.valueOf(level));
    }

    public int getPort()
    {
        return server.getLocalPort();
    }

    public void run()
    {
        try
        {
            while (true)
            {
                Link link = new Link(ssl != null ? ssl.accept() : new PlainSocket(server.accept()), ++nextId);
                links.add(link);
                new Thread(link).start();
            }
        }
        catch (IOException e)
        {
        }
    }

    /** drops every client socket, as a broker going away would */
    public void dropClients()
    {
        for (int i = 0; i < links.size(); i++)
            ((Link) links.elementAt(i)).close();
    }

    public void shutdown() throws IOException
    {
        server.close();
        dropClients();
    }

    public static void main(String[] args) throws Exception
    {
        String[] protect = args[0].equals("-qop") ? args[1].split(",") : new String[0];
        if (protect.length > 0)
            args = Arrays.copyOfRange(args, 2, args.length);
        int a = args[0].equals("-ssl") ? 4 : 0;
        Map users = null;
        for (int i = a + 1; i < args.length; i++)
        {
            if (users == null)
                users = new HashMap();
            users.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        Broker b = a == 0 ? new Broker(Integer.parseInt(args[0]), users)
            : new Broker(sslServer(args[1], args[2], args[3], Integer.parseInt(args[4])), users);
        for (int i = 0; i < protect.length; i++)
        {
            int eq = protect[i].indexOf('=');
            b.protect(protect[i].substring(0, eq), Integer.parseInt(protect[i].substring(eq + 1)));
        }
        System.out.println("broker on port " + b.getPort());
        b.run();
    }

    private static String key(int[] codes)
    {
        return Arrays.toString(Arrays.copyOf(codes, 7));
    }

    /** the subscribers a subject match found */
    static class Found extends SearchResults
    {
        final Vector subs = new Vector();

        public void addLocalObjects(Vector v)
        {
            subs.addAll(v);
        }

        public void copyInto(SearchResults r)
        {
            ((Found) r).subs.addAll(subs);
        }

        public SearchResults newResults()
        {
            return new Found();
        }
    }

    /**
     * A subscription of a channel to a subject expression. A guaranteed one belongs to its uid and
     * appid, outlives the connection and holds each delivery until it is acknowledged.
     */
    class Sub implements ISubjectMatchObject
    {
        Link link;
        int ch;
        final String owner;
        final String subject;
        final LinkedHashMap held;

        Sub(Link link, int ch, String subject, boolean guaranteed)
        {
            this.link = link;
            this.ch = ch;
            owner = (String) link.owners.get(Integer.valueOf(ch));
            this.subject = subject;
            held = guaranteed ? new LinkedHashMap() : null;
        }

        public boolean localEffect()
        {
            return true;
        }

        public void prefixMatch(SearchResults r)
        {
        }

        public void doneMatch(SearchResults r, boolean local)
        {
        }

        synchronized void deliver(IMgram m) throws CloneNotSupportedException
        {
            IMgram copy = (IMgram) ((Mgram) m).clone();
            if (held != null)
            {
                long seq;
                synchronized (Broker.this)
                {
                    seq = ++nextSeq;
                }
                copy.setGuarenteed(seq);
                held.put(Long.valueOf(seq), copy);
            }
            send(copy);
        }

        synchronized void send(IMgram m)
        {
            if (link != null)
                link.send(m, ch);
        }
    }

    /** routes a publication to every matching subscriber (one copy per channel); gives their count */
    private int publish(IMgram m) throws CloneNotSupportedException
    {
        Found f = new Found();
        space.get(m.getSubject(), f);
        Set done = new HashSet();
        for (int i = 0; i < f.subs.size(); i++)
        {
            Sub s = (Sub) f.subs.elementAt(i);
            if (s.link == null || done.add(Arrays.asList(new Object[] {s.link, Integer.valueOf(s.ch)})))
                s.deliver(m);
        }
        return f.subs.size();
    }

    // transactions: the publications and acks tagged with a txn id wait for its commit

    /** a transaction: its xid (XA only), whether prepared, and its publications and acks */
    static class Txn
    {
        Object xid;
        boolean prepared;
        final Vector work = new Vector();
    }

    private final Map txns = new HashMap(); // txn id -> Txn
    private int lastTxn;

    private int begin(Object xid)
    {
        Txn t = new Txn();
        t.xid = xid;
        synchronized (txns)
        {
            txns.put(Integer.valueOf(++lastTxn), t);
            return lastTxn;
        }
    }

    /** the id of the transaction of an xid, or null */
    private Integer idOf(Object xid)
    {
        synchronized (txns)
        {
            for (Iterator i = txns.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry e = (Map.Entry) i.next();
                if (xid.equals(((Txn) e.getValue()).xid))
                    return (Integer) e.getKey();
            }
        }
        return null;
    }

    /**
     * Keeps a work item (a publication or an ack) for the transaction the mgram is tagged with;
     * false for an untagged mgram. The codec reads the txn id but has no getter for it.
     */
    private boolean hold(IMgram m, Object item) throws Exception
    {
        if (!((Mgram) m).hasTxn())
            return false;
        Field f = Mgram.class.getDeclaredField("body");
        f.setAccessible(true);
        Object body = f.get(m);
        f = body.getClass().getDeclaredField(body instanceof IAckHandle ? "txn" : "txnId");
        f.setAccessible(true);
        synchronized (txns)
        {
            Txn t = (Txn) txns.get(Integer.valueOf(f.getInt(body)));
            if (t != null)
                t.work.add(item);
        }
        return true;
    }

    /** runs a work item now, or at the commit of the txn the mgram is tagged with */
    private void later(IMgram m, Runnable r) throws Exception
    {
        if (!hold(m, r))
            r.run();
    }

    /** commits (publishes and applies what it holds) or aborts a transaction; false if unknown */
    private boolean end(Integer id, boolean commit) throws CloneNotSupportedException
    {
        Txn t;
        synchronized (txns)
        {
            t = (Txn) txns.remove(id);
        }
        for (int i = 0; t != null && commit && i < t.work.size(); i++)
        {
            if (t.work.elementAt(i) instanceof Runnable)
                ((Runnable) t.work.elementAt(i)).run();
            else
                publish((IMgram) t.work.elementAt(i));
        }
        return t != null;
    }

    /**
     * The reply to a commit request (type 8: short return-new-txn flag, int tracking, int txn id,
     * long client id): short code (0, or 2 for an unknown txn), int tracking, int new txn id (when
     * the flag asks for one).
     */
    private IMgram commitReply(IMgram m) throws CloneNotSupportedException
    {
        byte[] in = m.getPayload();
        byte[] out = new byte[10];
        boolean known = end(Integer.valueOf(ArrayUtil.readInt(in, 6)), true);
        ArrayUtil.writeShort(out, 0, (short) (known ? 0 : 2));
        ArrayUtil.writeInt(out, 2, ArrayUtil.readInt(in, 2));
        if (ArrayUtil.readShort(in, 0) == 1)
            ArrayUtil.writeInt(out, 6, begin(null));
        IMgram r = MgramFactory.getMgramFactory().createMgram(true);
        r.setType((byte) 8);
        r.setRequestReplyType(3);
        r.setBody(out);
        return r;
    }

    /**
     * The transaction admin requests (false for another op). XA ones name the xid first, then the
     * client's txn id; the broker goes by the xid. Replies start with a short code: 0, 2 unknown
     * txn, 11 duplicate xid, 12 unknown xid; commit and abort add a new txn id when asked (after 2
     * as well: the client takes it for a rollback by the broker).
     */
    private boolean transaction(String op, Message in, Message out) throws Exception
    {
        boolean global = op.endsWith("GlobalTransaction");
        if (op.equals("beginTransaction"))
            out.writeInt(begin(null));
        else if (op.equals("isThereXid"))
            out.writeBoolean(idOf(in.readObject()) != null);
        else if (op.equals("beginGlobalTransaction"))
        {
            Object xid = in.readObject();
            out.writeShort(idOf(xid) != null ? 11 : 0);
            if (idOf(xid) == null)
                out.writeInt(begin(xid));
        }
        else if (op.equals("getPreparedGlobalTransactions"))
        {
            Vector v = new Vector();
            synchronized (txns)
            {
                for (Iterator i = txns.entrySet().iterator(); i.hasNext(); )
                {
                    Map.Entry e = (Map.Entry) i.next();
                    Txn t = (Txn) e.getValue();
                    if (t.prepared && t.xid != null)
                        v.add(new TxnInfo((Xid) t.xid, ((Integer) e.getKey()).intValue()));
                }
            }
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++)
                out.writeObject(v.elementAt(i));
        }
        else if (global || op.equals("abortTransaction") || op.equals("prepareTransaction"))
        {
            Integer id = global ? idOf(in.readObject()) : Integer.valueOf(in.readInt());
            if (global)
                in.readInt();
            Txn t;
            synchronized (txns)
            {
                t = (Txn) txns.get(id);
            }
            out.writeShort(t == null ? (global ? 12 : 2) : 0);
            if (t != null && op.startsWith("prepare"))
                t.prepared = true;
            else if (op.startsWith("commit") || op.startsWith("abort"))
            {
                end(id, op.startsWith("commit"));
                if (in.readBoolean() && (t != null || !global))
                    out.writeInt(begin(null));
            }
        }
        else
            return false;
        return true;
    }

    /**
     * One client socket and its channels; the handshaker writes through this connection's sender.
     */
    class Link extends BaseConnection implements Runnable
    {
        private final long socketId;
        private final OutputStream out;
        private final Set channels = new HashSet();
        private final Sender writer;
        private final Map owners = new HashMap(); // channel -> "uid.appid"
        private String addr;
        private final IMgramConverter reader = MgramFactory.getMgramConverter(24);
        private InputStream in;
        private ClientSecurityContext ctx;
        private IMessageProtection protection; // with QOP: encrypts what this link sends secure
        private SecureOutputStream secureOut;

        Link(ISocket s, long socketId) throws IOException
        {
            socket = s;
            this.socketId = socketId;
            out = s.getOutputStream();
            writer = new Sender("BrokerWriter", null)
            {
                public void send(IMgram m)
                {
                    try
                    {
                        synchronized (out)
                        {
                            m.writeMgramToNetworkStream(out, ctx, secureOut, protection);
                            out.flush();
                        }
                    }
                    catch (IOException e)
                    {
                        Link.this.close();
                    }
                }

                public void threadMain()
                {
                }
            };
        }

        public Listener getListener()
        {
            return null;
        }

        public Sender getSender()
        {
            return writer;
        }

        public void run()
        {
            MgramFactory mf = MgramFactory.getMgramFactory();
            ClientConnectHandshaker hs = null;
            try
            {
                in = new BufferedInputStream(getSocket().getInputStream());
                while (true)
                {
                    IMgram m = reader.createMgram(in);
                    Integer ch = Integer.valueOf(m.getChannel());
                    switch (m.getType())
                    {
                    case 4:
                        writer.send(mf.buildVersionMgram(0));
                        break;
                    case 0:
                        if (m.isRequest())
                            writer.send(mf.buildPingReply(m));
                        break;
                    case 7:
                        IMgram reply = mf.buildDisconnectRequest(m.getChannel(), false);
                        reply.setRequestReplyType(3);
                        writer.send(reply);
                        channels.remove(ch);
                        drop(m.getChannel());
                        if (channels.isEmpty())
                        {
                            close();
                            return;
                        }
                        break;
                    case 2:
                        message(m, m.getChannel());
                        break;
                    case 12:
                    case 13:
                    case 14:
                        queueMgram(this, m);
                        break;
                    case 3:
                        long seq = m.getAckHandle().getTrackingNumber();
                        later(m, () -> acked(seq));
                        break;
                    case 8:
                        send(commitReply(m), m.getChannel());
                        break;
                    case 1:
                        if (m.getChannel() != 0)
                        {
                            channels.add(ch); // a child connection opens its channel
                            DataInputStream d = new DataInputStream(new ByteArrayInputStream(m.getPayload(), 1,
                                m.getPayload().length - 1));
                            owners.put(ch, d.readUTF() + "." + d.readUTF());
                        }
                        else if (hs == null)
                        {
                            hs = new ClientConnectHandshaker(this);
                            hs.isClientHello(m);
                            hs.connectBroker(this::user, false, users != null);
                        }
                        else
                        {
                            hs.handleConnectMgram(m);
                            if (hs.isDone())
                                connected(hs);
                        }
                        break;
                    }
                }
            }
            catch (EInauthenticClient e)
            {
                writer.send(mf.buildErrorMgram(-25, 1, null, 0));
            }
            catch (Exception e)
            {
            }
            close();
        }

        public void close()
        {
            super.close();
            drop(-1);
            synchronized (addrs)
            {
                addrs.remove(addr);
            }
        }

        /** ends the subscriptions of a channel (all with -1); guaranteed ones are only detached */
        private void drop(int ch)
        {
            closeReaders(this, ch, null);
            synchronized (subs)
            {
                for (Iterator i = subs.iterator(); i.hasNext(); )
                {
                    Sub s = (Sub) i.next();
                    if (s.link != this || (ch >= 0 && s.ch != ch))
                        continue;
                    s.link = null;
                    if (s.held == null)
                    {
                        space.removeSubjectObject(s.subject, s);
                        i.remove();
                    }
                }
            }
        }

        /** a guaranteed delivery acknowledged: it is no longer held */
        private void acked(long seq)
        {
            synchronized (subs)
            {
                for (int i = 0; i < subs.size(); i++)
                {
                    Sub s = (Sub) subs.elementAt(i);
                    synchronized (s)
                    {
                        if (s.link == this && s.held != null)
                            s.held.remove(Long.valueOf(seq));
                    }
                }
            }
        }

        /**
         * A type-2 mgram: a reply goes to the connection of its directed address; anything else is
         * an admin request or a publication. A tracked mgram is acked, with -14 for a request that
         * found no subscriber.
         */
        private void message(IMgram m, int ch) throws Exception
        {
            String subject = m.getSubject();
            int err = 0;
            if (m.isReply())
            {
                Link to;
                synchronized (addrs)
                {
                    to = (Link) addrs.get(key(SubjectUtil.convertVarFmtToMatchVector(m.getDestinationAddress(), 7)));
                }
                if (to != null)
                    to.send(m, 0);
            }
            else if (subject.startsWith("$ISYS.admin."))
                err = admin(m, ch, subject.substring(subject.lastIndexOf('.') + 1));
            else
            {
                stamp(m, ch);
                if (!hold(m, m) && publish(m) == 0 && m.isRequest())
                    err = -14;
            }
            ack(m, err);
        }

        /** sends a mgram on a channel */
        void send(IMgram m, int ch)
        {
            m.setChannel(ch);
            Integer level = (Integer) qop.get(m.getSubject());
            if (protection != null && level != null && level.intValue() > 0)
                m.setMgramSecure(protection);
            m.sync();
            writer.send(m);
        }

        /** acks a tracked mgram with an error code (0 for none) */
        void ack(IMgram m, int err)
        {
            if (m.hasID())
                writer.send(MgramFactory.getMgramFactory().buildAck(ArrayUtil.readLong(m.getID(), 8), socketId,
                    (short) err, false, 0, false, 0, m.getChannel()));
        }

        /**
         * Marks a publication with its broker (id 0, none other) and sender (socket id << 16 | channel),
         * which a noLocal subscriber compares with its own; the sideband setter is package-private.
         */
        private void stamp(IMgram m, int ch) throws Exception
        {
            ((Mgram) m).createSidebandDataIfNeeded();
            Method set = SidebandData.class.getDeclaredMethod("setBrokerInfo", long.class, long.class, String.class);
            set.setAccessible(true);
            set.invoke(m.getSidebandData(), 0L, socketId << 16 | ch, "broker");
        }

        /**
         * Answers an admin request (-14 for an operation the stand-in doesn't know).
         */
        private int admin(IMgram m, int ch, String op) throws Exception
        {
            Message in = new Message(m.getRawBody());
            Message out = new Message();
            if (op.equals("subscribe"))
            {
                String subject = in.readUTF();
                in.readByte();
                in.readLong();
                subscribe(subject, ch, in.readBoolean());
            }
            else if (op.equals("unsubscribe"))
            {
                in.readInt();
                String subject = in.readUTF();
                synchronized (subs)
                {
                    for (Iterator i = subs.iterator(); i.hasNext(); )
                    {
                        Sub s = (Sub) i.next();
                        // "#" ends every guaranteed subscription of the channel's uid and appid
                        if (s.link == this && s.ch == ch && s.subject.equals(subject)
                            || subject.equals("#") && s.held != null && s.owner.equals(owners.get(Integer.valueOf(ch))))
                        {
                            space.removeSubjectObject(s.subject, s);
                            i.remove();
                        }
                    }
                }
            }
            else if (op.equals("isOperationAllowed"))
                out.writeBoolean(true);
            else if (op.equals("getConnectionID"))
            {
                out.writeLong(socketId);
                out.writeLong(ch);
            }
            else if (!transaction(op, in, out) && !queueAdmin(this, ch, op, in, out))
                return -14;
            IMgram r = MgramFactory.getMgramFactory().createMgram(true);
            r.setType((byte) 2);
            r.setPriority((byte) m.getReplyPriority());
            r.setReply(m);
            r.setBody(out.getRawBody(), out.getRawBodyLength());
            send(r, ch);
            return 0;
        }

        /**
         * A guaranteed subscription of the same uid, appid and subject is taken over by this channel,
         * which gets what it holds.
         */
        private void subscribe(String subject, int ch, boolean guaranteed)
        {
            Sub s = new Sub(this, ch, subject, guaranteed);
            synchronized (subs)
            {
                for (int i = 0; guaranteed && i < subs.size(); i++)
                {
                    Sub old = (Sub) subs.elementAt(i);
                    if (old.held != null && old.subject.equals(subject) && old.owner.equals(s.owner))
                    {
                        synchronized (old)
                        {
                            old.link = this;
                            old.ch = ch;
                            for (Iterator h = old.held.values().iterator(); h.hasNext(); )
                                old.send((IMgram) h.next());
                        }
                        return;
                    }
                }
                subs.add(s);
                space.put(subject, s);
            }
        }

        private ProgressPasswordUser user(String uid)
        {
            String pw = (String) users.get(uid);
            return pw == null ? null : new ProgressPasswordUser(uid, pw);
        }

        /**
         * Connect success with the client's identity and directed address, then the first ping.
         */
        private void connected(ClientConnectHandshaker hs) throws IOException
        {
            String uid = hs.getUid().length() == 0 ? "anonymous" : hs.getUid(); // no user name given
            // QOP needs the master secret of a login (user lookup)
            ctx = new ClientSecurityContext(null, uid, hs.getAppid(),
                socketId, false, users != null && !qop.isEmpty(), null, null, ClientSecurityContext.NO_PARENT);
            String addr = SessionConfig.getDirectedSubject(uid, hs.getAppid(), "collective", "broker",
                SessionConfig.REPLY_OP);
            ctx.setDirectedAddr(ArrayUtil.IntToByte(SubjectUtil.computeMatchVector(addr)));
            ctx.setDirectedAddrString(addr);
            owners.put(Integer.valueOf(0), uid + "." + hs.getAppid());
            synchronized (addrs)
            {
                this.addr = key(SubjectUtil.computeMatchVector(addr));
                addrs.put(this.addr, this);
            }
            writer.send(ClientConnectHandshaker.buildSuccessMgram(new ConnectData(ctx, "broker", "collective", socketId)));
            if (ctx.isQopSecurityEnabled())
                qopKeys(hs);
            writer.send(MgramFactory.getMgramFactory().buildPingRequest(new byte[8], 0));
            channels.add(Integer.valueOf(0));
            if (ctx.isQopSecurityEnabled())
                qopNotices(SessionConfig.getDirectedSubject(uid, hs.getAppid(), "collective", "broker",
                    SessionConfig.QOPCACHE_OP));
        }

        /**
         * QOP keys from the handshake's master secret, made as the client makes them (ClientListener):
         * the session and digest keys in the context, a protection that decrypts what is read secure
         * (through a SecureInputStream) and one that encrypts what is sent secure.
         */
        private void qopKeys(ClientConnectHandshaker hs)
        {
            MessageProtection dec = new MessageProtection();
            byte[] key = dec.generateSessionKey(hs.getMasterSecret(), SessionConfig.getKeyBits());
            ctx.setSessionKey(key);
            ctx.setDigestKey(dec.generateDigestKey(hs.getMasterSecret()));
            dec.init(2, key);
            MessageProtection enc = new MessageProtection();
            enc.init(1, key);
            secureOut = new SecureOutputStream(out, enc, new byte[10240]);
            byte[] buf = new byte[51200];
            Hashtable helpers = new Hashtable();
            helpers.put(MgramConstants.SECURITY_BUFFER, buf);
            helpers.put(MgramConstants.SECURE_INPUT_STREAM, new SecureInputStream(in, dec, buf));
            helpers.put(MgramConstants.MESSAGE_PROTECTION, dec);
            helpers.put(MgramConstants.CLIENT_SECURITY_CONTEXT, ctx);
            reader.initializeConverter(helpers);
            protection = enc;
        }

        /**
         * A QOP notice per protected subject to the client's QopCache address (what ClientQopCache
         * reads): the level byte, the count and codes of the subject's match vector, the subject.
         */
        private void qopNotices(String to) throws IOException
        {
            byte[] toAddr = ArrayUtil.IntToByte(SubjectUtil.computeMatchVector(to));
            for (Iterator i = qop.entrySet().iterator(); i.hasNext(); )
            {
                Map.Entry e = (Map.Entry) i.next();
                int[] codes = SubjectUtil.computeMatchVector((String) e.getKey());
                Message body = new Message();
                body.writeByte(((Integer) e.getValue()).intValue());
                body.writeShort(codes.length);
                for (int k = 0; k < codes.length; k++)
                    body.writeInt(codes[k]);
                body.writeUTF((String) e.getKey());
                IMgram n = MgramFactory.getMgramFactory().createMgram(true);
                n.setType((byte) 2);
                n.setSubject(to);
                n.setDestinationAddress(toAddr);
                n.setDestinationAddressFormat(3);
                n.setBody(body.getRawBody(), body.getRawBodyLength());
                send(n, 0);
            }
        }
    }

    // point-to-point: queues and their receivers and browsers

    private final Map queues = new HashMap(); // "$Q.<name>" -> Vector of stored mgrams
    private final Map inFlight = new HashMap(); // guaranteed seq -> delivered mgram not yet acked
    private final Map tempOwners = new HashMap(); // "$Q.<name>" of a temporary queue -> Link that set it
    private final Vector readers = new Vector();

    /** a receiver (with its credit of prefetched messages) or a browser (with its position) on a channel */
    class Reader
    {
        Link link;
        int ch, credit, pos;
        String queue;
        MessageSelector selector;
        boolean browser;
        Map held = new LinkedHashMap(); // seq -> mgram delivered to this receiver

        boolean takes(IMgram m) throws Exception
        {
            return selector == null || selector.match(progress.message.jclient.Message.createMessage(
                new Envelope(m, true, null, null)));
        }

        void event(String name)
        {
            IMgram e = MgramFactory.getMgramFactory().createMgram(true);
            e.setType((byte) 2);
            e.setSubject("$QSYS.client." + link.owners.get(Integer.valueOf(ch)) + name);
            e.setBody(new byte[0], 0);
            link.send(e, ch);
        }
    }

    private Reader reader(Link link, int ch, String queue)
    {
        for (int i = 0; i < readers.size(); i++)
        {
            Reader r = (Reader) readers.elementAt(i);
            if (r.link == link && (ch < 0 || r.ch == ch) && (queue == null || r.queue.equals(queue)))
                return r;
        }
        return null;
    }

    /** the stored messages of a queue, made on first use unless it is a temporary one (null if none) */
    private Vector queue(String name)
    {
        if (!queues.containsKey(name) && !name.startsWith("$Q.$ISYS.USERS.TemporaryQueues."))
            queues.put(name, new Vector());
        return (Vector) queues.get(name);
    }

    /**
     * closes the readers of a channel (all with -1; of any queue with null); what they hold goes
     * back to its queue, still in flight for an ack that comes after the close
     */
    private void closeReaders(Link link, int ch, String queue)
    {
        synchronized (queues)
        {
            for (Reader r; (r = reader(link, ch, queue)) != null; )
            {
                readers.remove(r);
                Vector q = (Vector) queues.get(r.queue);
                int k = 0;
                for (Iterator i = r.held.keySet().iterator(); i.hasNext(); )
                    if (q != null)
                        q.add(k++, inFlight.get(i.next()));
                deliver(r.queue);
            }
        }
    }

    /** hands stored messages to the receivers with credit, each one its selector takes */
    private void deliver(String queue)
    {
        Vector q = (Vector) queues.get(queue);
        for (int i = 0; q != null && i < readers.size(); i++)
        {
            Reader r = (Reader) readers.elementAt(i);
            for (int j = 0; r.queue.equals(queue) && !r.browser && r.credit > 0 && j < q.size(); )
                if (!take(r, q, j))
                    j++;
        }
    }

    /** delivers the j-th stored message to a receiver as guaranteed, if its selector takes it */
    private boolean take(Reader r, Vector q, int j)
    {
        IMgram m = (IMgram) q.elementAt(j);
        try
        {
            if (!r.takes(m))
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
        q.remove(j);
        m.setGuarenteed(++nextSeq);
        inFlight.put(Long.valueOf(nextSeq), m);
        r.held.put(Long.valueOf(nextSeq), m);
        r.credit--;
        r.link.send(m, r.ch);
        return true;
    }

    /**
     * Type 12 stores a message sent to a queue name (a temporary queue must exist, else -15), type
     * 14 acks a delivered one (both wait for the commit of a txn they are tagged with); type 13 asks
     * for messages: 1 n = prefetch credit, 2 = one now (then queueNotEmpty) or queueEmpty, 3 n =
     * browse the next n (then endOfBrowse at the end).
     */
    private void queueMgram(Link link, IMgram m) throws Exception
    {
        int ch = m.getChannel();
        synchronized (queues)
        {
            if (m.getType() == 14)
            {
                Long seq = Long.valueOf(m.getAckHandle().getTrackingNumber());
                later(m, () -> queueAcked(seq));
                return;
            }
            String queue = m.getType() == 12 ? "$Q." + m.getSubject() : m.getSubject();
            if (m.getType() == 12)
            {
                Vector q = queue(queue);
                IMgram copy = (IMgram) ((Mgram) m).clone();
                copy.setSubject(queue);
                later(m, () -> store(q, copy));
                link.ack(m, q == null ? -15 : 0);
                return;
            }
            Message in = new Message(m.getRawBody());
            short kind = in.readShort();
            int n = in.readInt();
            Reader r = reader(link, ch, queue);
            Vector q = (Vector) queues.get(queue);
            if (r == null)
                return;
            if (kind == 3)
            {
                for (; n > 0 && q != null && r.pos < q.size(); r.pos++)
                    if (r.takes((IMgram) q.elementAt(r.pos)))
                    {
                        r.link.send((IMgram) ((Mgram) q.elementAt(r.pos)).clone(), r.ch);
                        n--;
                    }
                if (n > 0)
                    r.event(".endOfBrowse");
                return;
            }
            r.credit += kind == 1 ? n : 1;
            int before = r.held.size();
            deliver(queue);
            if (kind == 2)
            {
                r.credit -= r.held.size() > before ? 0 : 1;
                r.event(r.held.size() > before ? ".queueNotEmpty" : ".queueEmpty");
            }
        }
    }

    /** a queue delivery acknowledged: no longer in flight, held by its receiver or (given back) stored */
    private void queueAcked(Long seq)
    {
        synchronized (queues)
        {
            Object held = inFlight.remove(seq);
            for (int i = 0; i < readers.size(); i++)
                ((Reader) readers.elementAt(i)).held.values().remove(held);
            Vector q = held == null ? null : (Vector) queues.get(((IMgram) held).getSubject());
            if (q != null)
                q.remove(held);
        }
    }

    /** stores a sent message in its queue (none if the temporary queue is gone) and hands it on */
    private void store(Vector q, IMgram m)
    {
        synchronized (queues)
        {
            if (q != null)
                q.add(m);
            deliver(m.getSubject());
        }
    }

    /** a refused queue admin request: false, a text and a reason */
    private static boolean refuse(Message out, String text, int reason) throws IOException
    {
        out.writeBoolean(false);
        out.writeUTF(text);
        out.writeInt(reason);
        return true;
    }

    /**
     * The queue admin requests; replies are boolean true, or false with a text and a reason (1 =
     * bad selector, 2 = a temporary queue's receiver from another connection, or its delete while
     * a receiver is open on it).
     */
    private boolean queueAdmin(Link link, int ch, String op, Message in, Message out) throws Exception
    {
        synchronized (queues)
        {
            if (op.equals("openSender"))
                out.writeBoolean(true);
            else if (op.equals("openReceiver") || op.equals("openBrowser"))
            {
                Reader r = new Reader();
                r.link = link;
                r.ch = ch;
                r.queue = "$Q." + in.readUTF();
                r.browser = op.equals("openBrowser");
                String sel = in.readUTF();
                try
                {
                    r.selector = sel.length() == 0 ? null : new Selector(new StringReader(sel)).MessageSelector();
                }
                catch (ParseException e)
                {
                    return refuse(out, e.getMessage(), 1);
                }
                if (!r.browser && tempOwners.containsKey(r.queue) && tempOwners.get(r.queue) != link)
                    return refuse(out, "temporary queue of another connection", 2);
                queue(r.queue);
                readers.add(r);
                out.writeBoolean(true);
            }
            else if (op.equals("closeReceiver") || op.equals("closeBrowser"))
                closeReaders(link, ch, "$Q." + in.readUTF());
            else if (op.equals("setTempQueue"))
            {
                String name = "$Q." + in.readUTF();
                queues.put(name, new Vector());
                tempOwners.put(name, link);
                out.writeBoolean(true);
            }
            else if (op.equals("delTempQueue"))
            {
                String name = "$Q." + in.readUTF();
                for (int i = 0; i < readers.size(); i++)
                {
                    Reader r = (Reader) readers.elementAt(i);
                    if (r.queue.equals(name) && !r.browser)
                        return refuse(out, "temporary queue in use", 2);
                }
                queues.remove(name);
                tempOwners.remove(name);
                out.writeBoolean(true);
            }
            else
                return false;
            return true;
        }
    }
}
