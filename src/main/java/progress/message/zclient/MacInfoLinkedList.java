package progress.message.zclient;

import java.util.LinkedList;

/**
 * The slices that make up a MAC, in order.
 */
public class MacInfoLinkedList
{
    private final LinkedList<MacInfo> list = new LinkedList<MacInfo>();

    public void addLast(MacInfo mi)
    {
        list.addLast(mi);
    }

    /**
     * @return the first slice, removed, or null when the list is empty.
     */
    public MacInfo removeFirst()
    {
        return list.poll();
    }
}
