package progress.message.zclient;

import java.io.IOException;

import progress.message.net.ISocket;
import progress.message.util.DebugState;

/** This class is a common root class for connections.  It simply
 *  provides methods for starting the listener and sender, among other common bits
 *  of functionality.
 */
public abstract class BaseConnection extends DebugObject
{
  protected ISocket socket;

  public BaseConnection()
  {
    super(DebugState.GLOBAL_DEBUG_ON ? "BaseConnection": null);
  }

  public abstract Listener getListener();
  public abstract Sender getSender();

  /**
   * Subclasses must return a non-null listener and sender, or these calls throw.
   */
  public final void startListener()
  {
    getListener().start();
  }

  public final void startSender()
  {
    getSender().start();
  }

  public final ISocket getSocket()
  {
    return socket;
  }

  /**
   * If the socket was never created, closing does nothing. Close failures are ignored, so this
   * never throws an IOException.
   */
  public void close()
  {
    if (socket == null)
    {
      // the sockets have not been created
      return;
    }

    try
    {
      socket.close();
    }
    catch (IOException ioe)
    {
      // failures while closing are ignored
    }
  }
} /* End class BaseConnection */
