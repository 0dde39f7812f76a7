package progress.message.zclient;

import progress.message.client.EGeneralException;

/**
 * A subscription of a connection to a subject expression. Status: 0 cancelled, 1 being
 * submitted, 2 active, 3 the submit failed.
 */
public class Subscription
{
    private final Connection connection;
    private final String subjectName;
    private Label deliveryLabel;
    /**
     * Starts at 0 until setStatus is called.
     */
    private int status;
    /** the subscribers sharing it: counted by Connection.getOrCreateSubscription, off by cancel */
    int users;

    Subscription(Connection connection, String subjectName)
    {
        this.connection = connection;
        this.subjectName = subjectName;
    }

    public String getSubjectName()
    {
        return subjectName;
    }

    public void setDeliveryLabel(Label label)
    {
        deliveryLabel = label;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * 1 submits the subscription to the broker (a subscribe request); 0 marks it cancelled.
     */
    public void setStatus(int status) throws EGeneralException
    {
        // Stored first, so 1 shows while the request runs; it ends as 2, or as 3 with the
        // exception rethrown.
        this.status = status;
        if (status != 1)
            return;
        try
        {
            Session s = connection.getDefaultSession();
            s.request(s.buildSubscribeMessage(subjectName,
                deliveryLabel == null ? new Label() : deliveryLabel));
            this.status = 2;
        }
        catch (EGeneralException e)
        {
            this.status = 3;
            throw e;
        }
    }

    /**
     * Ends the subscription: an unsubscribe request if asked, and removal from the connection.
     */
    public void release(boolean unsubscribe) throws EGeneralException
    {
        // Only an active subscription sends an unsubscribe. If that request throws, the status and
        // the connection's entry stay as they were.
        if (unsubscribe && status == 2)
        {
            Session s = connection.getDefaultSession();
            s.request(s.buildUnsubscribeMessage(subjectName));
        }
        status = 0;
        connection.removeSubscription(subjectName);
    }

    /**
     * Ends the subscription for one of its users; the last one's cancel releases it.
     */
    public void cancel() throws EGeneralException
    {
        // users changes under the connection's subscription lock; the test is at or below 0, so a
        // cancel past the count releases again.
        synchronized (connection.getSubscriptionLock())
        {
            if (--users <= 0)
                release(true);
        }
    }
}
