package progress.message.jclient;

import javax.jms.ExceptionListener;

import progress.message.zclient.Envelope;
import progress.message.zclient.MessageHandler;

/**
 * QueueReceiverEventHandler handles queue-empty, queue-not-empty and
 * connection-dropped events from the embedded Message Handler.  It is
 * invoked by the message handler to process system event messages.
 * @see QueueReceiverMessageHandler
 */
class QueueReceiverEventHandler extends MessageHandler
{
    /**
     * The MessageConsumer that this handler is handling receiving.
     */
    private final QueueReceiver receiver; 


    /**
     * QueueReceiverEventHandler Constructor.
     */
    QueueReceiverEventHandler(QueueReceiver m)
    {
        super(null, true); // no tracer for us to configure
        this.receiver = m;
    }
    /**
     * Handle a received system event message.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope e)
    {
        String subject = e.getMessage().getSubject();

        if (subject.endsWith(".queueEmpty"))
        {
            // After a queue-empty event the receiver is put in no-wait mode so pending receives
            // return instead of blocking.
            QueueReceiver.setNoWaitMode(receiver, true);

            // if the request is not outstanding then
            // record that this event has been sent
            synchronized (receiver.messageQueue) 
            {
                // Clamped at zero so a queue-empty event without a matching request never drives
                // the count negative, e.g. 0 stays 0 while 3 becomes 2.
                receiver.outstandingRequested = receiver.outstandingRequested >= 1 ? receiver.outstandingRequested -1 : 0;
            }

            // notify wakes a single waiter on the wait lock; the flag is cleared first so that
            // waiter sees the wait is over.
            synchronized (QueueReceiver.getWaitLock(receiver)) 
            {
                QueueReceiver.setWaitingForMessage(receiver, false);
                QueueReceiver.getWaitLock(receiver).notify();

            }
        } 
        else if (subject.endsWith(".queueNotEmpty"))
        {
            QueueReceiver.setNoWaitMode(receiver, false);

            synchronized (QueueReceiver.getWaitLock(receiver)) 
            {
                QueueReceiver.setWaitingForMessage(receiver, false);
                QueueReceiver.getWaitLock(receiver).notify();
            }
        } 
        else if (subject.equals("$SYS.client.brokerConnectionDropped")) {
            // Marking closed under the queue lock and using notifyAll releases every thread
            // blocked on the received-messages queue.
            synchronized (receiver.getReceivedMessagesQueue())
            {
                receiver.closed = true;
                (receiver.getReceivedMessagesQueue()).notifyAll();
            }

            // If we're waiting, stop the wait
            QueueReceiver.setNoWaitMode(receiver, true);
            synchronized (QueueReceiver.getWaitLock(receiver)) 
            {
                QueueReceiver.setWaitingForMessage(receiver, false);
                QueueReceiver.getWaitLock(receiver).notify();
            }
        } else {
            // other control messages are not reported
            final ExceptionListener el = receiver.jmsConnection.exceptionListener;
        }
        // Every event is marked handled, whatever its subject; the guaranteed flag comes from the
        // consumer.
        e.handlerDone(receiver.zHandler.isGuaranteed(), false);
    }
}
