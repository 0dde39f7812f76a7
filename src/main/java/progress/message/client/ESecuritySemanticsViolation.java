/*
 * Security exception that is always built with both an error id and a message.
 */
package progress.message.client;

public class ESecuritySemanticsViolation extends ESecurityGeneralException {

    public ESecuritySemanticsViolation(int errorId, String msg) {
        super(errorId, msg);
    }
}
