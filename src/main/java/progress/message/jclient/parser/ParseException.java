package progress.message.jclient.parser;

/**
 * Thrown by Selector when the tokens do not follow the selector grammar.
 */
public class ParseException extends Exception {
    public Token currentToken;
    /**
     * Each row is one sequence of token kinds that would have fitted, each kind an index into
     * tokenImage.
     */
    public int[][] expectedTokenSequences;
    public String[] tokenImage;

    public ParseException() {
	super();
    }

    public ParseException(String message) {
	super(message);
    }

    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
	super();
	this.currentToken = currentToken;
	this.expectedTokenSequences = expectedTokenSequences;
	this.tokenImage = tokenImage;
    }

    /**
     * Names the token that failed, its line and column, and the tokens that would have fitted.
     */
    public String getMessage() {
	// Without a current token, for example when built from a plain message, the stored message is
	// returned.
	if (currentToken == null)
	    return super.getMessage();
	StringBuffer expected = new StringBuffer();
	// The longest expected sequence sets how many input tokens are shown after the point of
	// failure.
	int maxSize = 0;
	for (int i = 0; i < expectedTokenSequences.length; i++) {
	    maxSize = Math.max(maxSize, expectedTokenSequences[i].length);
	    expected.append("\n    ");
	    for (int j = 0; j < expectedTokenSequences[i].length; j++)
		expected.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
	}
	StringBuffer s = new StringBuffer("Encountered \"");
	// currentToken is the last token accepted, so its next is the first one that failed; the line
	// and column come from it.
	Token tok = currentToken.next;
	for (int i = 0; i < maxSize; i++, tok = tok.next) {
	    if (i != 0)
		s.append(' ');
	    // Kind 0 is end of input, shown by its image, and the listing stops there.
	    if (tok.kind == 0) {
		s.append(tokenImage[0]);
		break;
	    }
	    s.append(tok.image);
	}
	s.append("\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn + ".");
	return s.append(expectedTokenSequences.length == 1 ? "\nWas expecting:" : "\nWas expecting one of:").append(expected).toString();
    }
}
