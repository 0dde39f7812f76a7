package progress.message.xa;

/**
 * A prepared global transaction as the broker reports it: its id and the broker's transaction
 * number.
 */
public class TxnInfo extends XidImpl
{
    private int tid;

    public int getTid()
    {
        return tid;
    }
}
