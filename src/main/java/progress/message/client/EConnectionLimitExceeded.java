package progress.message.client;

public class EConnectionLimitExceeded extends EGeneralException {

    public EConnectionLimitExceeded(String msg) {
        super(msg);
    }
}
