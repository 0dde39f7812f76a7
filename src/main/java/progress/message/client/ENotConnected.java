/*
 * General exception whose message is the resource text found under key STR008.
 */
package progress.message.client;

public class ENotConnected extends EGeneralException {

    public ENotConnected() {
        super(prAccessor.getString("STR008"));
    }
}
