package progress.message.client;

public class ECredentialInUse extends ESecurityPolicyViolation {

    public ECredentialInUse(String msg) {
        super(msg);
    }
}
