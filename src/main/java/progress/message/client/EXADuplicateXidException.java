/*
 * Transaction failure whose only constructor takes the caller's message text.
 */
package progress.message.client;

public class EXADuplicateXidException extends ETransactionFailure {

    public EXADuplicateXidException(String msg) {
        super(msg);
    }
}
