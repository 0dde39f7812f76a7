/*
 * Transaction failure whose only constructor takes the caller's message text.
 */
package progress.message.client;

public class ETransactionRollbackByBroker extends ETransactionFailure {

    public ETransactionRollbackByBroker(String msg) {
        super(msg);
    }
}
