/*
 * Transaction failure whose message is the resource text found under key STR002.
 */
package progress.message.client;

public class EAlreadyInTransaction extends ETransactionFailure {

    public EAlreadyInTransaction() {
        super(prAccessor.getString("STR002"));
    }
}
