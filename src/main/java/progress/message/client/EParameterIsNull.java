/*
 * Usage error whose only constructor takes the message text from its caller.
 */
package progress.message.client;

public class EParameterIsNull extends EUsage {

    public EParameterIsNull(String msg) {
        super(msg);
    }
}
