/*
 * Security subtype whose three constructors forward unchanged, so subclasses without constructors
 * inherit the STR004 default message.
 */
package progress.message.client;

public class ESecurityPolicyViolation extends ESecurityGeneralException {

    public ESecurityPolicyViolation(int errorId, String msg) {
        super(errorId, msg);
    }

    public ESecurityPolicyViolation(String msg) {
        super(msg);
    }

    public ESecurityPolicyViolation() {
        super();
    }
}
