/*
 * Transaction failure whose only constructor takes the caller's message text.
 */
package progress.message.client;

public class EXAThereIsNoXidException extends ETransactionFailure {

    public EXAThereIsNoXidException(String msg) {
        super(msg);
    }
}
