package progress.message.jclient.parser;

/**
 * A saved lookahead scan, replayed by Selector to list the expected tokens of an error.
 */
final class LookaheadCall {
    int validUntil;
    Token firstToken;
    int lookahead;
    /**
     * Links the saved calls into a chain.
     */
    LookaheadCall next;
}
