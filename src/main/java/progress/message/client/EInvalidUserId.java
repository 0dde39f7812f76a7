package progress.message.client;

public class EInvalidUserId extends ESecurityPolicyViolation {

    public EInvalidUserId(String msg) {
        super(msg);
    }
}
