/*
 * Transaction failure with a caller-supplied message and an error id of zero.
 */
package progress.message.client;

public class ENotInTransaction extends ETransactionFailure {

    public ENotInTransaction(String msg) {
        super(msg);
    }
}
