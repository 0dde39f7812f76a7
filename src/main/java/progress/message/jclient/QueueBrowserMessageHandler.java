package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * QueueBrowserMessageHandler invoked by the message handler to process a 
 * receive message.
 */
class QueueBrowserMessageHandler implements IMessageHandler
{
    // The QueueBrowser that this handler is asked to enumerate.
    private final QueueBrowser browser;
    
    /**
     * QueueBrowserMessageHandler Constructor.
     */
    QueueBrowserMessageHandler( QueueBrowser browser )
    {
        this.browser=browser;
    }

    /**
     * Handle a received message.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope e)
    {
        Message mssg   = null;
        
        // convert to Java Message
        try
        {
            // Conversion can fail with a JMSException, leaving mssg null.
            mssg = QueueBrowser.toMessage(browser, e);
            // Enqueue, count and notifyAll happen under the buffer lock so every waiter sees the
            // message and the count together.
            synchronized ( browser.messageBuffer ) 
            {
                browser.messageBuffer.enqueue( mssg );
                browser.session.notifyMessageReady();
                QueueBrowser.setOutstandingCount( browser,
                    QueueBrowser.getOutstandingCount(browser) - 1 );
                browser.messageBuffer.notifyAll();
            }

        }
        catch ( JMSException jmse )
        {
            // the message is skipped, but it is still counted and waiters are woken
            synchronized ( browser.messageBuffer )
            {
                QueueBrowser.setOutstandingCount( browser,
                    QueueBrowser.getOutstandingCount(browser) - 1 );
                browser.messageBuffer.notifyAll();
            }
        }
        finally
        {
            // A message that could not be converted is released through its envelope, with the
            // guaranteed flag that the browser's handler always has.
            if (mssg != null)
                browser.finishMessage(mssg);
            else
                e.handlerDone(true, false);
        }
    }
}
