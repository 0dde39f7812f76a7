/*
 * Transaction failure whose only constructor takes the caller's message text.
 */
package progress.message.client;

public class ETransactionAlreadyPrepared extends ETransactionFailure {

    public ETransactionAlreadyPrepared(String msg) {
        super(msg);
    }
}
