/*
 * Holds the delivery settings of one message behind getters and setters. clone copies it, and
 * serialize writes part of it into a subscribe request.
 */
package progress.message.zclient;

import java.io.IOException;
import java.util.Date;

/**
 * Delivery attributes of a message: priority, expiration, persistence, the priority of its
 * replies and its route limit.
 */
public class Label implements Cloneable
{
    /**
     * Defaults: priority 4, reply priority 4, route limit 16, not persistent and no expiration.
     */
    private byte priority = 4;
    private Date expiration;
    private boolean persistent;
    private byte replyPriority = 4;
    private int routeLimit = 16;

    public Label()
    {
    }

    /**
     * The copy is shallow, so the clone shares the same expiration Date object and changing that
     * Date affects both labels.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Object.clone throws this only for classes without Cloneable, and Label implements
            // it.
            return null;
        }
    }

    public byte getPriority()
    {
        return priority;
    }

    public void setPriority(byte priority)
    {
        this.priority = priority;
    }

    public Date getExpiration()
    {
        return expiration;
    }

    public void setExpiration(Date expiration)
    {
        this.expiration = expiration;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public void setPersistent(boolean persistent)
    {
        this.persistent = persistent;
    }

    public byte getReplyPriority()
    {
        return replyPriority;
    }

    public void setReplyPriority(byte replyPriority)
    {
        this.replyPriority = replyPriority;
    }

    public int getRouteLimit()
    {
        return routeLimit;
    }

    public void setRouteLimit(int routeLimit)
    {
        this.routeLimit = routeLimit;
    }

    /**
     * Writes the label into a subscribe request: priority, expiration time (0 for none) and
     * persistence.
     */
    public void serialize(Message msg) throws IOException
    {
        msg.writeByte(priority);
        // Only these three fields are written; the reply priority and route limit are not.
        msg.writeLong(expiration == null ? 0 : expiration.getTime());
        msg.writeBoolean(persistent);
    }
}
