package progress.message.xa;

import javax.transaction.xa.Xid;

/**
 * A prepared global transaction as the broker reports it: its id and the broker's transaction
 * number.
 */
public class TxnInfo extends XidImpl
{
    private int tid;

    public TxnInfo(Xid xid, int tid)
    {
        super(xid);
        // tid is the broker's number; equality still compares only the Xid fields.
        this.tid = tid;
    }

    public int getTid()
    {
        return tid;
    }
}
