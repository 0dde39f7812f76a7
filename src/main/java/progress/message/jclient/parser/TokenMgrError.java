/*
 * An Error, not an exception, whose message is built either from the text given or from the
 * position and character where lexing stopped.
 */
package progress.message.jclient.parser;

/**
 * Thrown by SelectorTokenManager when no token takes the next character.
 */
public class TokenMgrError extends Error {

    public TokenMgrError(String message, int reason) {
	super(message);
    }

    public TokenMgrError(boolean EOFSeen, int lexState, int errorLine, int errorColumn,
			 String errorAfter, char curChar, int reason) {
	// Shows the character and its numeric code, or <EOF> when input ran out, followed by the text
	// read before it.
	this("Lexical error at line " + errorLine + ", column " + errorColumn + ".  Encountered: "
	     + (EOFSeen ? "<EOF> " : "\"" + curChar + "\" (" + (int)curChar + "), ")
	     + "after : \"" + errorAfter + "\"", reason);
    }
}
