package progress.message.jclient;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import progress.message.client.prAccessor;

/**
 * A topic destination that serializes its own version tag ahead of the name. That lets readObject
 * reject streams whose version tag is lower than "2000.5".
 */
public class Topic implements javax.jms.Topic,
                              Referenceable,
                              Serializable
{
    static final long serialVersionUID = 3471113146032658355L;

    private String subjectString = null;

    /**
     * Create a topic with the given name.
     * @param name topic name
     * @exception JMSException internal failure
     */
    public Topic(String name) throws JMSException
    {
        this(name, false);
    }

    /**
     * Internal create a topic with the given name.
     * @param name topic name
     * @param temporary true - it's a temporay topic
     * @exception InvalidDestinationException the name is not a valid topic name
     */
    Topic(String name, boolean temporary) throws InvalidDestinationException
    {
        // Names containing "::" are rejected for non-temporary topics; temporary names are
        // generated internally and skip all validation.
        if (!temporary && name.lastIndexOf("::") != -1)
            throw new InvalidDestinationException(prAccessor.getString("REMOTE_TOPIC_ILLEGAL"));

        if (!temporary)
            DestinationNames.validateTopicName(name);

        subjectString = name;
    }

    public Reference getReference() throws NamingException
    {
        final Reference ref =
            new Reference(Topic.class.getName(),
            new StringRefAddr("name", subjectString),
            AdministeredObjectFactory.class.getName(),
            null);
        // The version recorded in the JNDI reference matches the tag that writeObject writes.
        ref.add(new StringRefAddr("versionID", "3.5"));
        return ref;
    }
    /**
    Gets the topic name associated with this Topic object.
    @return the topic name
    @exception JMSException if an internal error occurs.
     */
    public String getTopicName() throws JMSException
    {
        return subjectString;
    }
    /**
     * Reads Topic object from stream.
     *
     * @serialData Version ID string, then the subject name
     */
    private void readObject(ObjectInputStream ois)
        throws IOException, ClassNotFoundException
    {
        // Stream layout is two UTF strings: the version tag, then the name. A version tag lower
        // than "2000.5" is rejected. The comparison is by string order, not numerically.
        String versionID = null;

        try
        {
            // Read the Versions string first...if its not there just throw an incompatible exception

            versionID = (String)ois.readUTF();

            // Check its Version

            if (versionID.compareTo("2000.5") <0)
            {
                throw new IOException();
            }

            // Now the real object

            subjectString = (String)ois.readUTF();
        }
        catch (IOException e)
        {
            // The catch all for a wrong version of a Serialized Object

            if (versionID == null)
            {
                // If no version tag could be read at all, the stream is reported as version
                // "2000.1" in the error message.
                versionID = "2000.1";
            }

            // Every read failure, including a bad version, becomes one IOException that names the
            // version tag found.
            throw new  IOException(prAccessor.getString("INCOMPATIBLE_VERSION") + versionID);
        }
    }

    public String toString()
    {
    	return subjectString;
    }


    /**
     * Writes Topic to stream.  This will allow us to easily detect for serialization
     * from an incompatable version.
     *
     * @serialData Version ID string, then the subject name
     */
    private void writeObject(ObjectOutputStream oos)
        throws IOException
    {
        // Write the version String

        oos.writeUTF("3.5");

        // Now the real object

        oos.writeUTF(subjectString);
    }
}
