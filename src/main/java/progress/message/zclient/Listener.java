package progress.message.zclient;

import java.io.IOException;

/**
 * The reader thread of a connection's socket.
 */
public abstract class Listener extends DebugThread
{
    public Listener(String name, Connection connection) throws IOException
    {
        super(name);
        // This is a daemon thread, so an open connection's reader doesn't keep the JVM running.
        setDaemon(true);
    }
}
