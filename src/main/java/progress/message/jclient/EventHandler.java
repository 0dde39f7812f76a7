package progress.message.jclient;

import java.util.EventObject;

/**
 * Handles an asynchronous event.
 */
public interface EventHandler
{

  void handleEvent(
    EventObject evt);

}
