package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * QueueReceiverMessageHandler handles incoming messages for a QueueReceiver.
 * It is invoked by the subscription message handler to convert and enqueue a 
 * Message with a QueueReceiver.
 */
class QueueReceiverMessageHandler implements IMessageHandler
{
    /**
     * The MessageConsumer that this handler is handling receiving.
     */
    private final QueueReceiver receiver;


    /**
     * QueueReceiverMessageHandler Constructor.
     */
    QueueReceiverMessageHandler(QueueReceiver m)
    {
        this.receiver = m;
    }
    /**
     * Handle a received subscription message.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope e)
    {
        Message mssg   = null;
        
        // convert to Java Message
        try {
            // A message that can't be converted is reported and its envelope released; it is
            // still counted.
            mssg = receiver.createMessage(e);
            // The count and the enqueue change under the buffer lock so the event handler's clamp
            // sees a consistent value.
            synchronized (receiver.messageQueue) {
                receiver.outstandingRequested--;
                receiver.messageQueue.receiveMessage(mssg);
            }
        } catch (JMSException jmse) {
            jmse.printStackTrace();
            receiver.decrementOutstandingRequested();
            receiver.releaseEnvelope(e);
        }
    }
}
