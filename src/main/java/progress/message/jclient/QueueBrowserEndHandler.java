package progress.message.jclient;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * QueueBrowserEndHandler invoked by the message handler to process an
 * end-of-browse message 
 */
class QueueBrowserEndHandler implements IMessageHandler
{
    /**
     * The QueueBrowser that this handler is asked to enumerate.
     */
    private final QueueBrowser browser; 
        
    /**
     * QueueBrowserEndHandler Constructor.
     */
    QueueBrowserEndHandler(QueueBrowser browser)
    {
        this.browser = browser;
    }

    /**
     * Handle an end-of-browse message.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope envelope)
    {
        // record that the browse has ended (i.e. there are no further
        // messages available)
        QueueBrowser.setEnumerationEnded(browser, true);

        // this envelope is saying that one less set of messages are outstanding
        QueueBrowser.setOutstandingCount(browser, 
            QueueBrowser.getOutstandingCount(browser) - 1);

        // wake-up any waits for received messages
        browser.messageBuffer.receiveEndOfBrowse();
    }
}
