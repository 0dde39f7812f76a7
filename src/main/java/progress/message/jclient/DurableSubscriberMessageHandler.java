package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;

/**
 * DurableSubscriberMessageHandler handles incoming messages for a DurableSubscriber.
 * It is invoked by the subscription message handler to convert and enqueue a
 * Message with a DurableSubscriber.
 */
class DurableSubscriberMessageHandler implements IMessageHandler
{
    /**
     * The subscriber whose noLocal flag, selector and received-messages queue decide each
     * envelope's fate.
     */
    private final DurableSubscriber subscriber;

    /**
     * DurableSubscriberMessageHandler Constructor.
     */
    DurableSubscriberMessageHandler(DurableSubscriber m)
    {
        this.subscriber = m;
    }

    /**
     * Handle a received subscription message.
     */
    public void handleMessage(progress.message.zclient.Session session, Envelope e)
    {
        // The noLocal check applies only to envelopes from this subscriber's own broker.
        if (subscriber.noLocal &&
                e.getBrokerID() == subscriber.connection.getBrokerID()) {
            long localConId = subscriber.connection.getConnectionId();
            // The upper bits of the connection-and-local id hold the connection id, so shifting
            // right by 16 leaves the value compared with the local one.
            if ((e.getConnectionAndLocalID() >> 16) == localConId) {
                try {
                    //
                    // acknowledge, then discard
                    //
                    subscriber.zHandler.getSession().acknowledge(e);
                    subscriber.releaseEnvelope(e);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return;
            }
        }
        Message mssg   = null;

        //
        // convert to Java Message
        //
        try {
            // If conversion throws JMSException the envelope is acknowledged and discarded.
            mssg = subscriber.createMessage(e);

            //
            // check client-side selector; if message doesn't match
            // it is acknowledged and discarded
            //
            if (subscriber.selector == null ||
                        subscriber.selector.match(mssg))
            {
                // put received message on the received messages queue
                subscriber.getReceivedMessagesQueue()
                    .receiveMessage(mssg);
            } else {
                // acknowledge the message
                try {
                    // A message the selector rejects is still acknowledged so it is not delivered
                    // again.
                    subscriber.zHandler.getSession().acknowledge(e);
                    subscriber.releaseEnvelope(e);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } 
            }
        } catch (JMSException ex) {
            ex.printStackTrace();
            try {
                subscriber.zHandler.getSession().acknowledge(e);
                subscriber.releaseEnvelope(e);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }
}
