package progress.message.jclient.parser;

/**
 * A token read by SelectorTokenManager: its kind, text and place in the input.
 */
public class Token {
    public int kind;
    public int beginLine, beginColumn, endLine, endColumn;
    public String image;
    public Token next;

    /**
     * ofKind is ignored; the caller must set kind.
     */
    public static final Token newToken(int ofKind) {
	return new Token();
    }
}
