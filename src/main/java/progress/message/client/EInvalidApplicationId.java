package progress.message.client;

public class EInvalidApplicationId extends ESecurityPolicyViolation {

    public EInvalidApplicationId(String msg) {
        super(msg);
    }
}
