package progress.message.jclient;

import java.util.EventObject;

/**
 * Tells a session's event handlers that it closed.
 */
public class SessionCloseEvent extends EventObject
{
    /**
     * Handlers get the closed session through getSource.
     */
    public SessionCloseEvent(Session source)
    {
        super(source);
    }
}
