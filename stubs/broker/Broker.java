// Stands for the message broker: a small broker for tests and trials over tcp on the loopback
// address. It does the broker's side of connect (version exchange, handshake with or without user
// lookup, connect success and first ping), ping replies, child channels and disconnect, with the
// project's own ClientConnectHandshaker, ConnectData and ClientSecurityContext.
package broker;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import progress.message.client.EInauthenticClient;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.PlainSocket;
import progress.message.util.ArrayUtil;
import progress.message.zclient.BaseConnection;
import progress.message.zclient.ClientConnectHandshaker;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ConnectData;
import progress.message.zclient.Listener;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * Usage: java broker.Broker PORT [user=password ...]. With users given, clients must log in
 * as one of them (user lookup); without, any uid is accepted.
 */
public class Broker extends Thread
{
    private final ServerSocket server;
    private final Map users;
    private final Vector links = new Vector();
    private long nextId;

    public Broker(int port, Map users) throws IOException
    {
        super("Broker");
        setDaemon(true);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.users = users;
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
                Link link = new Link(server.accept(), ++nextId);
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

    public static void main(String[] args) throws IOException
    {
        Map users = null;
        for (int i = 1; i < args.length; i++)
        {
            if (users == null)
                users = new HashMap();
            users.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        Broker b = new Broker(Integer.parseInt(args[0]), users);
        System.out.println("broker on port " + b.getPort());
        b.run();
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

        Link(Socket s, long socketId) throws IOException
        {
            socket = new PlainSocket(s);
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
                            m.writeMgramToNetworkStream(out, null, null, null);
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
                InputStream in = new BufferedInputStream(getSocket().getInputStream());
                while (true)
                {
                    IMgram m = mf.createMgram(in);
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
                        if (channels.isEmpty())
                        {
                            close();
                            return;
                        }
                        break;
                    case 1:
                        if (m.getChannel() != 0)
                            channels.add(ch); // a child connection opens its channel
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
            ClientSecurityContext ctx = new ClientSecurityContext(null, hs.getUid(), hs.getAppid(),
                socketId, false, false, null, null, ClientSecurityContext.NO_PARENT);
            String addr = SessionConfig.getDirectedSubject(hs.getUid(), hs.getAppid(), "collective", "broker",
                SessionConfig.REPLY_OP);
            ctx.setDirectedAddr(ArrayUtil.IntToByte(SubjectUtil.computeMatchVector(addr)));
            ctx.setDirectedAddrString(addr);
            writer.send(ClientConnectHandshaker.buildSuccessMgram(new ConnectData(ctx, "broker", "collective", socketId)));
            writer.send(MgramFactory.getMgramFactory().buildPingRequest(new byte[8], 0));
            channels.add(Integer.valueOf(0));
        }
    }
}
