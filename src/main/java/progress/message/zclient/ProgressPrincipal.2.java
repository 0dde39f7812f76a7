package progress.message.zclient;

import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Vector;

import progress.message.util.DebugState;

public abstract class ProgressPrincipal extends DebugObject implements Principal, Serializable
{

    /**
     * Duplicates are kept; removeAclSubject drops only the first equal entry.
     */
    private Vector aclSubjects = new Vector(); // A list of ACL's for this Principle

    /**
     * Transient, so default Java serialization does not restore it; it reads 0 unless set again.
     */
    transient public int m_serVersion;   // The version of this object when it was serialized

    protected transient int streamHandle ;

    ProgressPrincipal(String s) {
        // The name reaches the debug base only when global debugging is on; otherwise null is
        // passed.
        super( DebugState.GLOBAL_DEBUG_ON ? s : null );
    }


    public void addAclSubject(String s) {
        aclSubjects.addElement(s);
    }


    public Vector getAclSubjects() {
        // Returns the internal list itself, so changes made by the caller affect this principal.
        return aclSubjects;
    }


    /**
     * Return the name of the subject.
     */
    public abstract String getName();

    /**
     * Return the ProductVersion for this object.  If an object is serialized This
     * can be used to perform version specific de-serialization
     */
    public int getSerVersion() {
        return m_serVersion;
    }

    /**
     * Retrieve the stream handle associated with the subject when it was
     * serialized
     */
    public int getStreamHandle() {
        return streamHandle;
    }


    public void removeAclSubject(String s) {
        aclSubjects.removeElement(s);
    }

    /**
     * Serialize this object
     */
    public abstract void serialize(ISecurityCache isecuritycache,
            DataOutput dataoutput,
            int i
            )
            throws
            IOException;
}
