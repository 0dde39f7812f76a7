/*
 * Copies an Xid's format id and both qualifiers when it is built, so later changes to the source
 * arrays don't reach it, and the getters hand out copies too. Equality and hashing use all three
 * values, and toString prints them as formatId:gtridHex:bqualHex.
 */
package progress.message.xa;

import java.io.Serializable;
import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * A copy of a global transaction id (format id, global and branch qualifiers) with value
 * equality, for use as a table key and to send to the broker.
 */
public class XidImpl implements Xid, Serializable
{
    protected int formatId;
    protected byte[] gtrid;
    protected byte[] bqual;

    public XidImpl(Xid xid)
    {
        formatId = xid.getFormatId();
        gtrid = xid.getGlobalTransactionId().clone();
        bqual = xid.getBranchQualifier().clone();
    }

    public int getFormatId() { return formatId; }
    public byte[] getGlobalTransactionId() { return gtrid.clone(); }
    public byte[] getBranchQualifier() { return bqual.clone(); }

    public boolean equals(Object o)
    {
        // Any Xid implementation can match, compared by value through its getters.
        if (!(o instanceof Xid))
            return false;
        Xid x = (Xid) o;
        return formatId == x.getFormatId() && Arrays.equals(gtrid, x.getGlobalTransactionId())
            && Arrays.equals(bqual, x.getBranchQualifier());
    }

    public int hashCode()
    {
        return formatId ^ Arrays.hashCode(gtrid) ^ Arrays.hashCode(bqual);
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer().append(formatId).append(':');
        // Each byte becomes two hex digits, high nibble first; the mask undoes sign extension, so
        // byte -1 gives "ff".
        for (int i = 0; i < gtrid.length; i++)
            sb.append(Integer.toHexString((gtrid[i] >> 4) & 0xF)).append(Integer.toHexString(gtrid[i] & 0xF));
        sb.append(':');
        for (int i = 0; i < bqual.length; i++)
            sb.append(Integer.toHexString((bqual[i] >> 4) & 0xF)).append(Integer.toHexString(bqual[i] & 0xF));
        return sb.toString();
    }
}
