/*
 * Security policy violation whose only constructor takes the caller's message text.
 */
package progress.message.client;

public class EUnauthorizedClient extends ESecurityPolicyViolation {

    public EUnauthorizedClient(String msg) {
        super(msg);
    }
}
