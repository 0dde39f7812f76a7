/*
 * JNDI object factory that rebuilds objects from a Reference. Every address of the Reference
 * becomes a type-to-content entry in a Hashtable. Topic and Queue are created from the "name"
 * entry, and any other class is created by reflection through its public constructor that takes
 * that Hashtable.
 */
package progress.message.jclient;

import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * Rebuilds topics, queues and connection factories from their JNDI references.
 */
public class AdministeredObjectFactory implements ObjectFactory
{
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env) throws Exception
    {
        // Returning null for anything that is not a Reference tells JNDI that this factory cannot
        // build the object.
        if (!(obj instanceof Reference))
            return null;
        Reference ref = (Reference) obj;
        Hashtable h = new Hashtable();
        // If an address type appears twice, the later content replaces the earlier one in the
        // table.
        for (Enumeration e = ref.getAll(); e.hasMoreElements(); )
        {
            RefAddr a = (RefAddr) e.nextElement();
            // "" is stored as two quote characters, to tell it from a missing entry
            h.put(a.getType(), "\"\"".equals(a.getContent()) ? "" : a.getContent());
        }
        String c = ref.getClassName();
        if (c.equals(Topic.class.getName()))
            return new Topic((String) h.get("name"));
        if (c.equals(Queue.class.getName()))
            return new Queue((String) h.get("name"));
        try
        {
            // The class needs a public one-argument Hashtable constructor; otherwise
            // getConstructor throws NoSuchMethodException, which propagates to the caller
            // unchanged.
            return Class.forName(c).getConstructor(new Class[] {Hashtable.class}).newInstance(new Object[] {h});
        }
        catch (InvocationTargetException e)
        {
            // the constructor's own refusal, e.g. InvalidClientIDException
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            // Unwrapping the cause lets the caller see the constructor's own exception instead of
            // the reflection wrapper.
            throw (Exception) e.getCause();
        }
    }
}
