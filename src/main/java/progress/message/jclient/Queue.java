/*
 * Names a point-to-point destination and carries that name through JNDI and Java serialization.
 * The public constructor validates the name, getReference stores it with a version attribute for
 * the administered-object factory, and the private writeObject and readObject write, then read, a
 * version string followed by the name.
 */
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
 * A queue destination; like Topic it serializes a version tag ahead of the name. Queue names may
 * carry a routing prefix "node::queue".
 */
public class Queue implements javax.jms.Queue, Referenceable, Serializable
{
    private String queueName = null;

    public Queue(String name) throws JMSException
    {
        this(name, false);
    }

    /**
     * @param temporary true for a temporary queue, whose generated name is not validated
     */
    Queue(String name, boolean temporary) throws InvalidDestinationException
    {
        if (!temporary)
            DestinationNames.validateQueueName(name);
        queueName = name;
    }

    public Reference getReference() throws NamingException
    {
        Reference ref = new Reference(Queue.class.getName(), new StringRefAddr("name", queueName),
            AdministeredObjectFactory.class.getName(), null);
        ref.add(new StringRefAddr("versionID", "3.5"));
        return ref;
    }

    public String getQueueName() throws JMSException
    {
        return queueName;
    }

    void resetName(String name)
    {
        queueName = name;
    }

    public String toString()
    {
        return queueName;
    }

    private void readObject(ObjectInputStream ois) throws IOException
    {
        String versionID = ois.readUTF();
        // The versions are compared as strings, not as numbers: the "3.5" that writeObject writes
        // is accepted because '3' sorts after '2', while a tag such as "1.0" is rejected.
        if (versionID.compareTo("2000.5") < 0)
            throw new IOException(prAccessor.getString("INCOMPATIBLE_VERSION") + versionID);
        // The name is read after the version tag, in the same order writeObject wrote them.
        queueName = ois.readUTF();
    }

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeUTF("3.5");
        oos.writeUTF(queueName);
    }
}
