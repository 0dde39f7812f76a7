package progress.message.zclient;

import java.io.DataOutput;
import java.io.Serializable;
import java.util.Vector;

import progress.message.util.DebugState;

/**
 *
 * Superclass for our principal hierarchy.
 * 
 */
public abstract class ProgressPrincipal 
   extends DebugObject 
   implements Principal, Serializable
{  

   // Direct access to the list of ACL subjects of this principal.

   private Vector aclSubjects;

   /**
    * Transient, so Java deserialization leaves this at 0.
    */
   transient public int m_serVersion;

   /**
    * Each principal has its own stream handle.
    */

   protected transient int streamHandle;

   /**
    * The debug name is passed only when global debug is on. Otherwise it is null and toString()
    * returns "".
    */
   ProgressPrincipal(String instanceName)
   {
      super(DebugState.GLOBAL_DEBUG_ON ? instanceName : null);

      this.aclSubjects = new Vector();
   }

   /**
    * Duplicates are kept; removeAclSubject removes only the first equal entry.
    */
   public void addAclSubject(String aclSubject)
   {
      aclSubjects.addElement(aclSubject);
   }
   
   /**
    * Returns the live Vector, so changes by the caller change this principal.
    */
   public Vector getAclSubjects()
   {
      return aclSubjects;
   }

   /**
    * Return the name of the subject.
    */
   abstract public String getName();

   /**
    * Return the ProductVersion for this object.  If an object is serialized This
    * can be used to perform version specific de-serialization
    */
   public int getSerVersion()
   {
      return( m_serVersion );
   }

   /**
    * Retrieve the stream handle associated with the subject when it was
    * serialized
    */
   public int getStreamHandle()
   {
      return streamHandle; 
   }

   public void removeAclSubject(String aclSubject)
   {
      aclSubjects.removeElement(aclSubject);
   }
    
   /**
    * Serialize the contents of a ProgressPrincipal.
    *
    * @exception java.io.IOException
    * @param cache Security cache used while writing.
    * @param stream Stream to write this object onto.
    * @param serVersion Version of the format that we're to write; this is used to
    * control which fields are included.
    */
   abstract public void serialize(ISecurityCache cache,
                                  DataOutput stream,
                                  int serVersion) 
      throws java.io.IOException;
}
