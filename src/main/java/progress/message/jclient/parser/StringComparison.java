package progress.message.jclient.parser;

/**
 * A comparison with a string on one side; it evaluates as GenericComparison does.
 */
public class StringComparison extends GenericComparison {
    public StringComparison(int id) {
	super(id);
    }
}
