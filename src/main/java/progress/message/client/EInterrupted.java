/*
 * General exception whose message is the resource text found under key STR006.
 */
package progress.message.client;

public class EInterrupted extends EGeneralException {

    public EInterrupted() {
        super(prAccessor.getString("STR006"));
    }
}
