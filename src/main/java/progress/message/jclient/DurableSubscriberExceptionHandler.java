/*
 * Receives exception messages on behalf of a durable subscriber and does not report them;
 * handleMessage returns without passing anything to the connection's exception listener.
 */
package progress.message.jclient;

import javax.jms.ExceptionListener;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

class DurableSubscriberExceptionHandler extends MessageHandler 
{
    private final DurableSubscriber subscriber; 
        
    DurableSubscriberExceptionHandler(DurableSubscriber m)
    {
        this.subscriber = m;
    }

    /**
     * Handle a received exception message.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope e)
    {
        ExceptionListener el = subscriber.connection.exceptionListener;
    }
}
