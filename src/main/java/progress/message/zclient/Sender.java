/*
 * An abstract daemon thread for socket writes; subclasses implement send and use the locks and
 * flags below.
 */
package progress.message.zclient;

import java.io.IOException;
import java.io.OutputStream;

import progress.message.msg.IMgram;

/**
 * The writer thread of a connection's socket.
 */
public abstract class Sender extends DebugThread
{
    protected Object m_enqueuedLock = new Object();
    protected boolean m_msgEnqueued = false;
    protected Object sendLock = new Object();
    protected boolean started = true;
    protected OutputStream outputStream;

    /**
     * The connection argument is not stored here, and daemon status lets the JVM exit while this
     * thread still runs.
     */
    public Sender(String name, Connection connection) throws IOException
    {
        super(name);
        setDaemon(true);
    }

    public abstract void send(IMgram mgram);
}
