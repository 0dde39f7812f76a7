/*
 * Transaction failure whose only constructor takes the caller's message text.
 */
package progress.message.client;

public class EUnknownTransaction extends ETransactionFailure {

    public EUnknownTransaction(String msg) {
        super(msg);
    }
}
