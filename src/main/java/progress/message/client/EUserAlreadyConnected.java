package progress.message.client;

public class EUserAlreadyConnected extends ESecurityPolicyViolation {

    public EUserAlreadyConnected(String msg) {
        super(msg);
    }
}
