package progress.message.zclient;

import java.util.LinkedList;

/**
 * The slices that make up a MAC, in order.
 */
public class MacInfoLinkedList
{
    private final LinkedList list = new LinkedList();

    public void addLast(MacInfo mi)
    {
        list.addLast(mi);
    }

    /**
     * @return the first slice, removed, or null when the list is empty.
     */
    public MacInfo removeFirst()
    {
        // This returns null rather than throwing, so callers can loop until they get null.
        return list.isEmpty() ? null : (MacInfo) list.removeFirst();
    }
}
