package progress.message.client;

public class EMessageTypeMismatch extends EUsage {

    public EMessageTypeMismatch() {
        super(prAccessor.getString("STR007"));
    }
}
