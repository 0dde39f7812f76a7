package progress.message.jclient;

/**
 * The JMS delivery modes and the provider's two more.
 */
public interface DeliveryMode extends javax.jms.DeliveryMode
{
    /** non-persistent, published without waiting for the broker */
    int NON_PERSISTENT_ASYNC = 3;
    /** may be dropped by the broker when its client can't keep up */
    int DISCARDABLE = 4;
}
