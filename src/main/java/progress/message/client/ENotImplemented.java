/*
 * General exception with a caller-given message; its error id stays at zero.
 */
package progress.message.client;

public class ENotImplemented extends EGeneralException {

    public ENotImplemented(String msg) {
        super(msg);
    }
}
