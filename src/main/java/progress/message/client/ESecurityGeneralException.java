/*
 * Base of the security exceptions; each constructor forwards to the matching EGeneralException
 * constructor, leaving the error id zero when none is given.
 */
package progress.message.client;

public class ESecurityGeneralException extends EGeneralException {

    public ESecurityGeneralException(int errorId, String msg) {
        super(errorId, msg);
    }

    public ESecurityGeneralException(String msg) {
        super(msg);
    }

    public ESecurityGeneralException() {
        super();
    }
}
