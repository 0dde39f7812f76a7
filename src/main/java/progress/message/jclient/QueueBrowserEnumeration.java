package progress.message.jclient;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import progress.message.client.EGeneralException;

/**
 * QueueBrowserEnumeration provides the Enumeration interface to retrieve
 * the next message in the QueueBrowser.
 */
class QueueBrowserEnumeration implements Enumeration
{
    /**
     * The QueueBrowser that this enumeration is iterating.
     */
    private final QueueBrowser browser; 
        
    /**
     * QueueBrowserEnumeration Constructor.
     */
    QueueBrowserEnumeration(QueueBrowser browser)
    {
        this.browser = browser;
    }

    /**
     * Returns true if this enumeration contains more elements. 
     */
    public boolean hasMoreElements()
    {
        // Buffered messages are served first, so no new request is sent while any remain.
        if (!browser.messageBuffer.isEmpty()) {
            return(true);
        }

        // if the enumeration has ended there are no further messages
        if (QueueBrowser.isEnumerationEnded(browser)) {
            return(false);
        }

        // this request is made without synchronized control;
        // the requested messages may arrive at any time
        try {
            // A failed request is printed and reports that there are no further elements.
            browser.requestMoreMessages();
        } catch (EGeneralException e) {
            e.printStackTrace();
            return(false);
        }

        // Wait for an arbitrary 5 seconds for the next messages to be delivered
        if (browser.messageBuffer.anyMessage(5000L))
            return(true);

        // if the enumeration has ended there are no (further) messages
        if (QueueBrowser.isEnumerationEnded(browser)) {
            // A timeout without the end flag still returns true, so a caller may then get null
            // from nextElement.
            return(false);
        }

        // assume that there are further messages
        return(true);
    }

    /**
     * Returns the next element in this enumeration.
     * @return     the next message in the enumeration.
     */
    public synchronized Object nextElement()
    {
        Message msgElement = null;

        // Every call asks for more messages before taking one, even when the buffer already holds
        // some.
        try {
            // this request is made without synchronized control;
            // the requested messages may arrive at any time
            browser.requestMoreMessages();
        } catch (EGeneralException e) {
            e.printStackTrace();
            // with nothing buffered no message can come, so the failure reaches the caller
            if (browser.messageBuffer.isEmpty())
                throw (NoSuchElementException) new NoSuchElementException(e.toString()).initCause(e);
        }

        // Waits up to 10 seconds; null comes back if nothing arrives in that time.
        msgElement = browser.messageBuffer.nextMessage(10000L);

        // A closed browser yields null even if a message was just dequeued; that message is
        // dropped.
        if (browser.isClosed())
            return(null);

        return(msgElement);
    }
}
