/*
 * General exception that is always built with both a numeric error id and a message.
 */
package progress.message.client;

public class ENetworkFailure extends EGeneralException {

    public ENetworkFailure(int errorId, String msg) {
        super(errorId, msg);
    }
}
