package progress.message.jclient;

import javax.jms.ExceptionListener;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/**
 * QueueBrowserExceptionHandler receives exception events from the
 * Message Handler; it does not report them.
 */
class QueueBrowserExceptionHandler extends MessageHandler 
{
    /**
     * The QueueBrowser that this handler is asked to handle messages for.
     */
    private final QueueBrowser browser; 
        
    /**
     * QueueBrowserExceptionHandler Constructor.
     */
    QueueBrowserExceptionHandler(QueueBrowser c)
    {
        super(null, true); // no tracer for us to configure
        this.browser = c;
    }

    /**
     * Handle a received exception message.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope e)
    {
        // The listener is looked up but never called, so exception events are dropped here.
        ExceptionListener el = QueueBrowser.getQueueConnection(browser).
            exceptionListener;
    }
}
