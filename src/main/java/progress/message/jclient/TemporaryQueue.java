package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

/**
 * A queue visible only to the connection that created it. It is registered on that connection
 * under its generated name.
 */
public class TemporaryQueue extends Queue implements javax.jms.TemporaryQueue
{
    private QueueConnection connection;

    public TemporaryQueue(QueueSession session) throws JMSException
    {
        // The name is the directed subject for this user and application, then a dot and a random
        // int, for example "<subject>.-12345".
        super(SessionConfig.getDirectedSubject(session.connection.connectionInfo.getEffectiveUid(),
                                           session.connection.connectionInfo.getApplicationId(),
                                           "*",
                                           "*",
                                           "TemporaryQueues") + "." + ProgressSecureRandom.theSecureRandom().nextInt(),
              true);
        connection = (QueueConnection)session.connection;

        // check if a temporay queue with that name already exists, if it does
        // create a new name
        String subject = null;
        try
        {
            // getQueueName is called only to read the name just set. If it fails, subject stays
            // null, and that null is what the availability check receives.
            subject = getQueueName();
        }
        catch (JMSException e)
        {
        }
        // A random suffix can repeat, so the name is checked against queues already registered on
        // this connection and replaced if taken.
        if (!TemporaryQueue.isNameAvailable(subject, connection))
        {
            subject = createUniqueName(session);
            resetName(subject);
        }

        // register the temporary queue with the queue connection
        connection.registerTempQueue(subject, this);
    }


    /**
     * Delete the temporary queue
     * @throws JMSException an internal failure
     */
    public void delete() throws JMSException
    {
        // Removes the registration on the connection and drops the connection reference. After
        // this, delete() on the same object would fail on the null connection.
        String subject = this.getQueueName();
        connection.deleteTempQueue(subject);
        connection = null;
    }

    /**
     * Create a unique name for the temporary queue.
     * @param session session the temporary queue belongs to
     * @return a unique queue name for the temporary queue
     */
    static String createUniqueName(QueueSession session)
    {
        String name = null;
        String subject = SessionConfig.getDirectedSubject(session.connection.connectionInfo.getEffectiveUid(),
                                                          session.connection.connectionInfo.getApplicationId(),
                                                          "*", "*",
                                                          "TemporaryQueues");

        boolean ok = false;
        // Keeps drawing random suffixes until one is free on this connection. The loop does not
        // end on its own while every candidate is taken.
        while (!ok)
        {
            name = subject + "." + ProgressSecureRandom.theSecureRandom().nextInt();
            ok = TemporaryQueue.isNameAvailable(name, (QueueConnection)session.connection);
        }
        return name;
    }

    /**
     * Test to see if the specified name is free
     * @param name queue name to be tested
     * @param connection queue connection the temporary queue belongs to
     * @return true if the name has not been used, otherwise false
     */
    static boolean isNameAvailable(String name, QueueConnection connection)
    {
        // A name counts as free only when no temporary queue is registered under it on this
        // connection.
        if (connection.getTempQueue(name) != null)
            return false;
        return true;
    }
}
