/*
 * Base for transaction errors; every constructor requires message text, with or without an error
 * id.
 */
package progress.message.client;

public class ETransactionFailure extends EGeneralException {

    public ETransactionFailure(int errorId, String msg) {
        super(errorId, msg);
    }

    public ETransactionFailure(String msg) {
        super(msg);
    }
}
