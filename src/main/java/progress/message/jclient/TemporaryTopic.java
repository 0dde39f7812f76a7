/*
 * Creates a temporary topic named from the TemporaryTopics directed-subject prefix, the
 * connection's effective uid and application id, a dot and a secure random int; passing true skips
 * the remote-name and name-validity checks Topic applies to ordinary topics.
 */
package progress.message.jclient;

import javax.jms.JMSException;

import progress.message.zclient.ProgressSecureRandom;
import progress.message.zclient.SessionConfig;

public class TemporaryTopic extends Topic implements javax.jms.TemporaryTopic
{
    public TemporaryTopic(Session session) throws JMSException
    {
        super(SessionConfig.getDirectedSubjectPrefix("TemporaryTopics") +
              session.connection.connectionInfo.getEffectiveUid()+
              session.connection.connectionInfo.getApplicationId() +
              "." +
              ProgressSecureRandom.theSecureRandom().nextInt(),
              true);
    }

    /**
     * Delete the temporary topic
     * @exception JMSException an internal failure
     */
    public void delete() throws JMSException
    {
    }
}
