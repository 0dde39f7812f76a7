package progress.message.client;

public class EPasswordExpired extends ESecurityPolicyViolation {

    public EPasswordExpired(String msg) {
        super(msg);
    }
}
