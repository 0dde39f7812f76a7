package progress.message.client;

public class EAlreadyConnected extends EGeneralException {

    public EAlreadyConnected(String msg) {
        super(msg);
    }
}
