package progress.message.client;

public class EAnonymousConnectionDisallowed extends ESecurityPolicyViolation {

    public EAnonymousConnectionDisallowed(String msg) {
        super(msg);
    }
}
