package progress.message.zclient;

import java.util.Enumeration;

/**
 * A principal that holds other principals as members.
 */
public interface Group extends Principal
{
    public boolean addMember(Principal member);
    public boolean removeMember(Principal member);
    public boolean isMember(Principal member);
    /**
     * This is a raw Enumeration, so callers cast each element themselves.
     */
    public Enumeration members();
}
