/*
 * Splits a character stream into tokens for an expression language: numbers, quoted strings,
 * identifiers, case-insensitive keywords, comparison and arithmetic operators, parentheses and
 * commas. getNextToken starts each token. dispatchFirstChar and the matchKeywordLevel chain then
 * follow fixed spellings one character at a time, recording the best keyword or operator so far in
 * matchedKind and matchedPos. Each path ends in matchNfa, which rescans the same characters
 * through a set-based state machine for the pattern tokens and keeps the longer match, or the
 * lower kind number on a tie. getNextToken then pushes back the unused characters, drops
 * whitespace kinds and builds the Token. All scanning state lives in instance fields, so an
 * instance serves one stream at a time.
 */
package progress.message.jclient.parser;

import java.io.IOException;

public class SelectorTokenManager implements SelectorConstants
{
    /**
     * Each four-long array is a 256-bit set over one byte value b: the bit tested is (b & 63) of
     * word (b >> 6). The matchesHighChar methods read these sets for characters at or above 128.
     */
    static final long[] defaultCharMask = {
            -562945658454018L, -1L, 4294967295L, 4467570830351532032L };
    static final long[] startCharMaskA = { 0L, 0L, 0L, -36028797027352577L };
    static final long[] startCharMaskB = { 0L, -1L, -1L, -1L };
    static final long[] startCharMaskC = { 0L, -281474976710656L, -1L, 9223372036854775807L };
    static final long[] startCharMaskD = { 576460743780532224L, -274743689218L, -1L, 536870911L };
    static final long[] partCharMaskA = { -2L, -1L, -1L, -1L };
    static final long[] partCharMaskB = { 0L, 0L, -1L, -1L };
    static final long[] partCharMaskC = {
            -562945658486338L, -1L, 4294967295L, 4467570830351532032L };
    static final long[] partCharMaskD = { 5120L, 0L, 0L, 0L };
    static final long[] identCharMaskA = { -1L, -281200098803713L, -1L, -281200098803713L };
    static final long[] identCharMaskB = { -1L, -4393751543809L, -1L, -287948901175001089L };
    static final long[] identCharMaskC = { -1L, -1L, -1L, -281200098803713L };
    static final long[] identCharMaskD = { -1L, -281200098803713L, -1L, -280925220896769L };
    static final long[] identCharMaskE = { -1L, -281200098803713L, -1L, -1L };
    static final long[] identCharMaskF = { -1L, -67043329L, -1L, -67043329L };
    static final long[] identCharMaskG = { 576460743713488896L, -274743689218L, -1L, 536870911L };

    /**
     * Successor lists for the state machine, addressed by index ranges rather than by state
     * number. For example, addStateRange(3, 6) pushes states 14, 15, 16 and 2, and
     * addStateRange(0, 2) pushes 7, 8 and 11.
     */
    static final int[] nextStateTable = { 7, 8, 11, 14, 15, 16, 2, 15, 16, 2, 3, 4 };

    /**
     * Indexed by token kind. A non-null entry is the fixed image for that kind. A null entry means
     * buildToken takes the image from the stream, which keeps the input's own letter case for
     * keywords.
     */
    public static final String[] jjstrLiteralImages = { "", null, null, null, null, null,
            null, null, null, null, null, null, null, null, null, null, null, "+", "-", "*",
            "/", "=", "<>", ">", ">=", "<", "<=", null, null, null, null, null, null, null,
            "(", ")", "," };

    /**
     * Only one lexical state exists, so SwitchTo accepts 0 alone.
     */
    public static final String[] lexStateNames = { "DEFAULT" };

    /**
     * Bit k set means kind k is returned as a token. The value is 2^37 - 1 minus 62, so kind 0 and
     * kinds 6 through 36 are returned, while kinds 1 to 5 (space, tab, newline, form feed,
     * carriage return) are read and skipped.
     */
    static final long[] skipTokenMask = { 137438953409L };

    static final long[] ignoreTokenMask = { 62L };

    /**
     * Source of characters. Every scanning method reads from it and backs up within it, so its
     * position must stay consistent with curPos and matchedPos.
     */
    private ASCII_UCodeESC_CharStream charStream;

    /**
     * One entry per state-machine state (0 to 19). It holds the generation in which that state was
     * last queued, so addState can skip a state already queued for the current character.
     */
    private final int[] stateSeen = new int[20];
    /**
     * Two halves of 20 entries. One half holds the states being processed for the current
     * character, and the other collects the states for the next character; matchNfa swaps the
     * halves after each character.
     */
    private final int[] stateStack = new int[40];

    /**
     * Character most recently read; the matching methods switch on it.
     */
    protected char curChar;

    int curLexState = 0;
    int defaultLexState = 0;
    /**
     * Next free slot in stateStack. matchNfa starts it at 20, so the first successors go into the
     * upper half.
     */
    int stateStackSize;
    /**
     * Increments once per character in matchNfa, which makes every stateSeen mark stale without
     * clearing the array.
     */
    int stateGeneration;
    /**
     * Offset from the token start of the last character of the best match so far (0 for a
     * one-character token).
     */
    int matchedPos;
    /**
     * Kind of the best match so far. 2147483647 means nothing has matched yet.
     */
    int matchedKind;

    public SelectorTokenManager(ASCII_UCodeESC_CharStream stream)
    {
        this.charStream = stream;
    }

    /**
     * Sets the start state after wiring the stream; an invalid lexState throws from SwitchTo.
     */
    public SelectorTokenManager(ASCII_UCodeESC_CharStream stream, int lexState)
    {
        this(stream);
        SwitchTo(lexState);
    }

    /**
     * Resets the match position, the stack size and the lexical state, and invalidates every
     * stateSeen mark, so the instance can scan a new stream from scratch.
     */
    public void ReInit(ASCII_UCodeESC_CharStream stream)
    {

        matchedPos = stateStackSize = 0;
        curLexState = defaultLexState;
        charStream = stream;
        resetStates();
    }

    public void ReInit(ASCII_UCodeESC_CharStream stream, int lexState)
    {
        ReInit(stream);
        SwitchTo(lexState);
    }

    /**
     * Called on reinitialisation and whenever stateGeneration is about to overflow.
     */
    private final void resetStates()
    {

        // Starts one above Integer.MIN_VALUE, which is the value written into every stateSeen
        // entry below, so no entry can equal the current generation.
        stateGeneration = -2147483647;
        int i = 20;
        while (i-- > 0)
        {
            stateSeen[i] = Integer.MIN_VALUE;
        }
    }

    /**
     * lexState must be 0, the only state in lexStateNames; any other value throws TokenMgrError
     * and leaves curLexState as it was.
     */
    public void SwitchTo(int lexState)
    {
        if (lexState >= 1 || lexState < 0)
        {
            throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState
                    + ". State unchanged.", 2);
        }
        else
        {
            curLexState = lexState;
        }
    }

    /**
     * Loops until a kind flagged in skipTokenMask matches, so whitespace is consumed silently.
     * Each pass marks a new token start, runs the matchers and trims the stream back to the end of
     * the match. It returns a kind-0 token when input is exhausted and throws TokenMgrError when
     * no rule matches.
     */
    public final Token getNextToken()
    {
        Object specialToken = null;
        do
        {
            try
            {
                // BeginToken marks the token start, so GetImage and the begin line and column in
                // buildToken refer to this character.
                curChar = charStream.BeginToken();
            }
            catch (IOException e1)
            {
                // End of input at a token boundary yields an end-of-input token of kind 0, whose
                // image is the empty first entry of jjstrLiteralImages.
                matchedKind = 0;
                Token matchedToken = buildToken();
                return matchedToken;
            }
            // Sentinel meaning no match; the matchers only lower or overwrite it.
            matchedKind = 2147483647;
            matchedPos = 0;
            // curPos is the number of characters read from the token start, which can exceed
            // matchedPos + 1 when the matchers read past the winning match.
            int curPos = dispatchFirstChar();
            // Still the sentinel, so no rule accepts the first character and the error path runs.
            if (matchedKind == 2147483647)
            {
                int errColumn = charStream.getEndColumn();
                int errLine = charStream.getEndLine();
                String errMsg = null;
                boolean EOFSeen = false;
                // Reads one character ahead only to learn whether input ends right after the
                // failing character. The end-of-input flag and the reported position depend on
                // this probe.
                try
                {
                    charStream.readChar();
                    charStream.backup(1);
                }
                catch (IOException e1)
                {
                    EOFSeen = true;
                    // The partial image is reported only when more than one character was read; a
                    // failure on the first character reports an empty string.
                    errMsg = curPos <= 1 ? "" : charStream.GetImage();
                    // At end of input the error position moves past curChar: to the start of the
                    // next line after a line break, otherwise one column right.
                    if (curChar == '\n' || curChar == '\r')
                    {
                        errLine++;
                        errColumn = 0;
                    }
                    else
                    {
                        errColumn++;
                    }
                }
                if (!EOFSeen)
                {
                    charStream.backup(1);
                    errMsg = curPos <= 1 ? "" : charStream.GetImage();
                }
                throw new TokenMgrError(EOFSeen, curLexState, errLine, errColumn, errMsg, curChar,
                        0);
            }
            // Pushes back characters read past the match. Example: for "<5", the scan of '<' reads
            // '5' and returns curPos 2 with matchedPos 0, so one character is backed up and '5'
            // starts the next token.
            if (matchedPos + 1 < curPos)
            {
                charStream.backup(curPos - matchedPos - 1);
            }
            // Selects word matchedKind >> 6 and bit matchedKind & 63; a clear bit sends control
            // back to the top of the loop for another token.
            if ((skipTokenMask[matchedKind >> 6] & 1L << (matchedKind & 0x3f)) != 0L)
            {
                specialToken = buildToken();

                return (Token) (specialToken);
            }
        }
        while (true);
    }

    /**
     * Pushes a range of nextStateTable entries without the stateSeen check that addStateRange
     * makes, so a state can appear twice in the same half.
     */
    private final void appendStateRange(int start, int end)
    {
        do
        {
            stateStack[stateStackSize++] = nextStateTable[start];
        }
        while ((start++) != end);
    }

    /**
     * Membership test for characters at or above 128 used by states 0, 5 and 19. High bytes 0, 48,
     * 254 and 255 test the low byte against a per-byte set. Any other high byte is accepted or
     * rejected as a whole 256-character block through defaultCharMask.
     */
    private static final boolean matchesHighCharA(int hiByte, int hiIndex, int loIndex, long hiMask, long loMask)
    {
        switch (hiByte)
        {
        case 0:
            return (startCharMaskA[loIndex] & loMask) != 0L;
        case 48:
            return (startCharMaskB[loIndex] & loMask) != 0L;
        case 254:
            return (startCharMaskC[loIndex] & loMask) != 0L;
        case 255:
            return (startCharMaskD[loIndex] & loMask) != 0L;
        default:
            if ((defaultCharMask[hiIndex] & hiMask) != 0L)
                return true;
            return false;
        }
    }

    /**
     * Test used inside quoted strings (states 7, 10 and 11): high byte 0 checks the low byte, and
     * any other high byte checks its whole block in partCharMaskA.
     */
    private static final boolean matchesHighCharB(int hiByte, int hiIndex, int loIndex, long hiMask, long loMask)
    {
        switch (hiByte)
        {
        case 0:
            return (partCharMaskB[loIndex] & loMask) != 0L;
        default:
            if ((partCharMaskA[hiIndex] & hiMask) != 0L)
                return true;
            return false;
        }
    }

    /**
     * Test used for the first identifier character (states 0 and 18), with more high bytes that
     * check individual low bytes than matchesHighCharA has.
     */
    private static final boolean matchesHighCharC(int hiByte, int hiIndex, int loIndex, long hiMask, long loMask)
    {
        switch (hiByte)
        {
        case 0:
            return (startCharMaskA[loIndex] & loMask) != 0L;
        case 6:
            return (identCharMaskB[loIndex] & loMask) != 0L;
        case 9:
            return (identCharMaskC[loIndex] & loMask) != 0L;
        case 11:
            return (identCharMaskD[loIndex] & loMask) != 0L;
        case 13:
            return (identCharMaskE[loIndex] & loMask) != 0L;
        case 14:
            return (identCharMaskF[loIndex] & loMask) != 0L;
        case 48:
            return (startCharMaskB[loIndex] & loMask) != 0L;
        case 254:
            return (startCharMaskC[loIndex] & loMask) != 0L;
        case 255:
            return (identCharMaskG[loIndex] & loMask) != 0L;
        default:
            // High bytes flagged in partCharMaskD are decided by the low byte against
            // identCharMaskA. The others are decided for the whole block by partCharMaskC.
            if ((partCharMaskD[hiIndex] & hiMask) != 0L)
            {
                if ((identCharMaskA[loIndex] & loMask) == 0L)
                {
                    return false;
                }
                return true;
            }
            if ((partCharMaskC[hiIndex] & hiMask) != 0L)
                return true;
            return false;
        }
    }

    /**
     * Queues a state for the next character unless it was already queued in this generation, which
     * keeps each half within its 20 slots.
     */
    private final void addState(int index)
    {
        if (stateSeen[index] != stateGeneration)
        {
            stateStack[stateStackSize++] = index;
            stateSeen[index] = stateGeneration;
        }
    }

    /**
     * Queues the two successors stored at pos and pos + 1 of nextStateTable, each with the
     * duplicate check.
     */
    private final void addStatePairAt(int pos)
    {
        addState(nextStateTable[pos]);
        addState(nextStateTable[pos + 1]);
    }

    /**
     * Inclusive range: both start and end are queued, and start must not exceed end, or the loop
     * runs past the table.
     */
    private final void addStateRange(int start, int end)
    {
        do
        {
            addState(nextStateTable[start]);
        }
        while ((start++) != end);
    }

    /**
     * Queues two state numbers directly, without going through nextStateTable.
     */
    private final void addStatePair(int index1, int index2)
    {
        addState(index1);
        addState(index2);
    }

    /**
     * Uses the stream's current begin and end markers, so it must run after getNextToken has
     * backed the stream up to the end of the match.
     */
    private final Token buildToken()
    {
        Token matchedToken = Token.newToken(matchedKind);
        matchedToken.kind = matchedKind;
        String tokenImage = jjstrLiteralImages[matchedKind];
        // Fixed operator images come from the table; keywords, numbers, strings and identifiers
        // use the text actually scanned.
        matchedToken.image = tokenImage != null ? tokenImage : charStream.GetImage();
        matchedToken.beginLine = charStream.getBeginLine();
        matchedToken.beginColumn = charStream.getBeginColumn();
        matchedToken.endLine = charStream.getEndLine();
        matchedToken.endColumn = charStream.getEndColumn();
        return matchedToken;
    }

    /**
     * Rescans from the token start through the state machine, keeping the lowest kind accepted at
     * each position and the last position with any acceptance. startState is the state to enter,
     * and curPos is the offset the keyword scanner has already read to. The return value is the
     * number of characters consumed from the token start, which getNextToken uses to back up.
     */
    private final int matchNfa(int startState, int curPos)
    {
        int startKind = matchedKind;
        int startPos = matchedPos;
        int seenUpto;
        int kind = 2147483647;
        // Rewinds to the token start by backing up curPos + 1 characters; seenUpto remembers how
        // far the keyword scanner read.
        charStream.backup(seenUpto = curPos + 1);
        try
        {
            curChar = charStream.readChar();
        }
        catch (IOException e)
        {
            throw new Error("Internal Error");
        }

        // Starts with one state in the lower half, stateBase 0 and stateCount 1, while successors
        // are pushed from slot 20.
        curPos = 0;
        int stateBase = 0;
        int stateCount = 1;
        stateStackSize = 20;
        stateStack[0] = startState;
        do
        {
            // A new generation per character invalidates the previous duplicate marks. Near
            // overflow, resetStates restores the marks rather than letting the counter wrap.
            if (++stateGeneration == 2147483647)
            {
                resetStates();
            }
            // Characters below 64 are tested against 64-bit masks by their own bit, for example
            // 0x3ff000000000000L has bits 48 to 57, the characters '0' to '9'.
            if (curChar < 64)
            {
                long mask = 1L << curChar;
                do
                {
                    // Pops one current state and pushes its successors for the next character. A
                    // lower kind always replaces a higher one at the same position.
                    switch (stateStack[--stateCount])
                    {
                    case 1:
                        if ((0x3ff000000000000L & mask) != 0L)
                        {
                            if (kind > 30)
                                kind = 30;
                            addStatePair(1, 2);
                        }
                        break;
                    case 4:
                        if ((0x3ff000000000000L & mask) != 0L)
                        {
                            if (kind > 30)
                                kind = 30;
                            addState(4);
                        }
                        break;
                    case 17:
                        if ((0x3ff000000000000L & mask) != 0L)
                        {
                            if (kind > 30)
                                kind = 30;
                            addStatePair(17, 2);
                        }
                        break;
                    case 15:
                        if ((0x3ff000000000000L & mask) != 0L)
                        {
                            if (kind > 30)
                                kind = 30;
                            addStateRange(7, 9);
                        }
                        break;
                    case 16:
                        // A '.' after an integer part moves to the fraction states, so "5."
                        // already scans as kind 30.
                        if (curChar == 46)
                        {
                            if (kind > 30)
                                kind = 30;
                            addStatePair(17, 2);
                        }
                        break;
                    case 12:
                        if (curChar == 39 && kind > 28)
                            kind = 28;
                        break;
                    case 3:
                        if ((0x280000000000L & mask) != 0L)
                            addState(4);
                        break;
                    case 5:
                        if ((0x3ff001000000000L & mask) != 0L && kind > 33)
                            kind = 33;
                        break;
                    case 13:
                        if ((0x3ff000000000000L & mask) != 0L)
                        {
                            if (kind > 29)
                                kind = 29;
                            addStateRange(3, 6);
                        }
                        break;
                    case 14:
                        if ((0x3ff000000000000L & mask) != 0L)
                        {
                            if (kind > 29)
                                kind = 29;
                            addState(14);
                        }
                        break;
                    case 0:
                        // This if-else and the one after it test independently. A digit therefore
                        // sets kind 33 and also kind 29 with the number states, and the lower kind
                        // 29 wins.
                        if ((0x3ff001000000000L & mask) != 0L)
                        {
                            if (kind > 33)
                                kind = 33;
                        }
                        else if (curChar == 39)
                            addStateRange(0, 2);
                        else if (curChar == 46)
                            addState(1);
                        // A '$' starts an identifier, kind 31, and goes on in state 19.
                        if ((0x3ff000000000000L & mask) != 0L)
                        {
                            if (kind > 29)
                                kind = 29;
                            addStateRange(3, 6);
                        }
                        else if (curChar == 36)
                        {
                            if (kind > 31)
                                kind = 31;
                            addState(19);
                        }
                        break;
                    case 6:
                        if (curChar == 39)
                            addStateRange(0, 2);
                        break;
                    case 7:
                        // Any character below 64 except the quote (bit 39 is clear) stays inside
                        // the string body.
                        if ((0xffffff7fffffffffL & mask) != 0L)
                            addStatePair(7, 8);
                        break;
                    case 11:
                        if ((0xffffff7fffffffffL & mask) != 0L)
                            stateStack[stateStackSize++] = 12;
                        break;
                    case 8:
                        // A quote closes the string as kind 27. State 9 is pushed so that a
                        // following quote reopens the string.
                        if (curChar == 39)
                        {
                            if (kind > 27)
                                kind = 27;
                            stateStack[stateStackSize++] = 9;
                        }
                        break;
                    case 9:
                        // A second quote right after the closing one, as in 'it''s', goes back
                        // into the body instead of ending the token.
                        if (curChar == 39)
                            addStatePair(10, 8);
                        break;
                    case 10:
                        if ((0xffffff7fffffffffL & mask) != 0L)
                            addStatePair(10, 8);
                        break;
                    case 18:
                        if (curChar == 36)
                        {
                            if (kind > 31)
                                kind = 31;
                            addState(19);
                        }
                        break;
                    case 19:
                        if ((0x3ff001000000000L & mask) != 0L)
                        {
                            if (kind > 31)
                                kind = 31;
                            addState(19);
                        }
                        break;
                    default:
                        break;
                    }
                }
                while (stateCount != stateBase);
            }
            else if (curChar < 128)
            {
                // From 64 to 127 the mask uses curChar & 63, so bit 1 stands for 65 and bit 33 for
                // 97.
                long mask = 1L << (curChar & 63);
                do
                {
                    switch (stateStack[--stateCount])
                    {
                    case 5:
                        if ((0x7fffffe87fffffeL & mask) != 0L && kind > 33)
                            kind = 33;
                        break;
                    case 7:
                        addStatePair(7, 8);
                        break;
                    case 2:
                        // Bits 5 and 37 here are characters 69 and 101; after a number they push
                        // states 3 and 4 for an exponent, which may carry a sign.
                        if ((0x2000000020L & mask) != 0L)
                            appendStateRange(10, 11);
                        break;
                    case 11:
                        stateStack[stateStackSize++] = 12;
                        break;
                    case 10:
                        addStatePair(10, 8);
                        break;
                    case 18:
                    case 19:
                        if ((0x7fffffe87fffffeL & mask) != 0L)
                        {
                            if (kind > 31)
                                kind = 31;
                            addState(19);
                        }
                        break;
                    case 0:
                        if ((0x7fffffe87fffffeL & mask) != 0L)
                        {
                            if (kind > 31)
                                kind = 31;
                            addState(19);
                        }
                        if ((0x7fffffe87fffffeL & mask) != 0L && kind > 33)
                            kind = 33;
                        break;
                    default:
                        break;
                    }
                }
                while (stateCount != stateBase);
            }
            else
            {
                // Characters at or above 128 are split into high and low bytes, each mapped to a
                // word index and a bit for the 256-bit sets read by matchesHighChar.
                int hiByte = (curChar >> 8);
                int hiIndex = hiByte >> 6;
                long hiMask = 1L << (hiByte & 63);
                int loByte = (curChar & 255);
                int loIndex = loByte >> 6;
                long loMask = 1L << (loByte & 63);
                do
                {
                    switch (stateStack[--stateCount])
                    {
                    case 19:
                        if (matchesHighCharA(hiByte, hiIndex, loIndex, hiMask, loMask))
                        {
                            if (kind > 31)
                                kind = 31;
                            addState(19);
                        }
                        break;
                    case 18:
                        if (matchesHighCharC(hiByte, hiIndex, loIndex, hiMask, loMask))
                        {
                            if (kind > 31)
                                kind = 31;
                            addState(19);
                        }
                        break;
                    case 5:
                        if (matchesHighCharA(hiByte, hiIndex, loIndex, hiMask, loMask) && kind > 33)
                            kind = 33;
                        break;
                    case 0:
                        if (matchesHighCharA(hiByte, hiIndex, loIndex, hiMask, loMask) && kind > 33)
                            kind = 33;
                        if (matchesHighCharC(hiByte, hiIndex, loIndex, hiMask, loMask))
                        {
                            if (kind > 31)
                                kind = 31;
                            addState(19);
                        }
                        break;
                    case 7:
                        if (matchesHighCharB(hiByte, hiIndex, loIndex, hiMask, loMask))
                            addStatePair(7, 8);
                        break;
                    case 11:
                        if (matchesHighCharB(hiByte, hiIndex, loIndex, hiMask, loMask))
                            stateStack[stateStackSize++] = 12;
                        break;
                    case 10:
                        if (matchesHighCharB(hiByte, hiIndex, loIndex, hiMask, loMask))
                            addStatePair(10, 8);
                        break;
                    default:
                        break;
                    }
                }
                while (stateCount != stateBase);
            }
            // Records the best kind at this offset. Each later offset that matches overrides it,
            // which gives longest-match behaviour.
            if (kind != 2147483647)
            {
                matchedKind = kind;
                matchedPos = curPos;
                kind = 2147483647;
            }
            ++curPos;
            // The stack halves swap: new states become current, the other half is reused.
            if ((stateCount = stateStackSize) == (stateBase = 20 - (stateStackSize = stateBase)))
                break;
            try
            {
                curChar = charStream.readChar();
            }
            catch (IOException e)
            {
                // End of input stops the scan and keeps whatever match was already recorded.
                break;
            }
        }
        while (true);

        // The state machine found a longer match than the keyword scanner; its kind and position
        // stand, and curPos is how far it read.
        if (matchedPos > startPos)
            return curPos;

        // Otherwise the stream must end where the keyword scanner left it. It reads forward the
        // characters the rescan did not reach so that the returned count matches the stream
        // position. In the "<=" case, curPos is 1 and seenUpto 2, so one character is reread and 2
        // is returned.
        int toRet = Math.max(curPos, seenUpto);
        if (curPos < toRet)
            for (curPos = toRet - Math.min(curPos, seenUpto); curPos-- > 0;)
            {
                try
                {
                    curChar = charStream.readChar();
                }
                catch (IOException e)
                {
                    throw new Error("Internal Error : Please send a bug report.");
                }
            }
        // A shorter match by the state machine gives way to the keyword or operator found before.
        if (matchedPos < startPos)
        {
            matchedKind = startKind;
            matchedPos = startPos;
        }
        else if (matchedPos == startPos && matchedKind > startKind)
            matchedKind = startKind;
        return toRet;
    }

    /**
     * Chooses the matcher by the first character. Single-character operators and whitespace record
     * their kind at position 0 and still run matchNfa, which can only replace them with a longer
     * match. Letters that can begin a keyword enter matchKeywordLevel1 with a bit set of candidate
     * kinds.
     */
    private final int dispatchFirstChar()
    {
        switch (curChar)
        {
        case 9:
            matchedKind = 2;
            return matchNfa(0, 0);
        case 10:
            matchedKind = 3;
            return matchNfa(0, 0);
        case 12:
            matchedKind = 4;
            return matchNfa(0, 0);
        case 13:
            matchedKind = 5;
            return matchNfa(0, 0);
        case 32:
            matchedKind = 1;
            return matchNfa(0, 0);
        case 40:
            matchedKind = 34;
            return matchNfa(0, 0);
        case 41:
            matchedKind = 35;
            return matchNfa(0, 0);
        case 42:
            matchedKind = 19;
            return matchNfa(0, 0);
        case 43:
            matchedKind = 17;
            return matchNfa(0, 0);
        case 44:
            matchedKind = 36;
            return matchNfa(0, 0);
        case 45:
            matchedKind = 18;
            return matchNfa(0, 0);
        case 47:
            matchedKind = 20;
            return matchNfa(0, 0);
        // '<' is kind 25 on its own; the candidate set with bits 22 and 26 lets a following '>'
        // give kind 22 and '=' give kind 26.
        case 60:
            matchedKind = 25;
            return matchKeywordLevel1(71303168L);
        case 61:
            matchedKind = 21;
            return matchNfa(0, 0);
        case 62:
            matchedKind = 23;
            return matchKeywordLevel1(16777216L);
        // Upper- and lower-case letters map to the same candidate sets, so keywords match in any
        // case. For example, 'A' and 'a' both pass bit 10.
        case 65:
            return matchKeywordLevel1(1024L);
        case 66:
            return matchKeywordLevel1(4096L);
        case 69:
            return matchKeywordLevel1(16384L);
        case 70:
            return matchKeywordLevel1(256L);
        case 73:
            return matchKeywordLevel1(98304L);
        case 76:
            return matchKeywordLevel1(8192L);
        case 78:
            return matchKeywordLevel1(576L);
        case 79:
            return matchKeywordLevel1(2048L);
        case 84:
            return matchKeywordLevel1(128L);
        case 97:
            return matchKeywordLevel1(1024L);
        case 98:
            return matchKeywordLevel1(4096L);
        case 101:
            return matchKeywordLevel1(16384L);
        case 102:
            return matchKeywordLevel1(256L);
        case 105:
            return matchKeywordLevel1(98304L);
        case 108:
            return matchKeywordLevel1(8192L);
        case 110:
            return matchKeywordLevel1(576L);
        case 111:
            return matchKeywordLevel1(2048L);
        case 116:
            return matchKeywordLevel1(128L);
        default:
            return matchNfa(0, 0);
        }
    }

    /**
     * active0 holds the candidate kinds for the first character, with bit k standing for kind k.
     * The second character either completes a two-character token, recording it at position 1, or
     * narrows the set for the next level. End of input or no candidate falls back to matchNfa with
     * the position already read.
     */
    private final int matchKeywordLevel1(long active0)
    {
        try
        {
            curChar = charStream.readChar();
        }
        catch (IOException e)
        {
            return matchNfa(0, 0);
        }
        switch (curChar)
        {
        // The masks select kind 24 when the first character was '>' and kind 26 when it was '<';
        // the break then lets matchNfa confirm the match.
        case 61:
            if ((active0 & 0x1000000L) != 0L)
            {
                matchedKind = 24;
                matchedPos = 1;
            }
            else if ((active0 & 0x4000000L) != 0L)
            {
                matchedKind = 26;
                matchedPos = 1;
            }
            break;
        case 62:
            if ((active0 & 0x400000L) != 0L)
            {
                matchedKind = 22;
                matchedPos = 1;
            }
            break;
        case 65:
            return matchKeywordLevel2(active0, 256L);
        case 69:
            return matchKeywordLevel2(active0, 4096L);
        case 73:
            return matchKeywordLevel2(active0, 8192L);
        case 79:
            return matchKeywordLevel2(active0, 512L);
        case 82:
            // A completed two-letter keyword (kind 11) is recorded before trying longer keywords
            // that share its first two letters; the deeper level keeps the longer one.
            if ((active0 & 0x800L) != 0L)
            {
                matchedKind = 11;
                matchedPos = 1;
            }
            return matchKeywordLevel2(active0, 128L);
        case 83:
            if ((active0 & 0x10000L) != 0L)
            {
                matchedKind = 16;
                matchedPos = 1;
            }
            return matchKeywordLevel2(active0, 16384L);
        case 85:
            return matchKeywordLevel2(active0, 64L);
        case 97:
            return matchKeywordLevel2(active0, 256L);
        case 101:
            return matchKeywordLevel2(active0, 4096L);
        case 105:
            return matchKeywordLevel2(active0, 8192L);
        case 110:
            if ((active0 & 0x8000L) != 0L)
            {
                matchedKind = 15;
                matchedPos = 1;
            }
            return matchKeywordLevel2(active0, 1024L);
        case 111:
            return matchKeywordLevel2(active0, 512L);
        case 114:
            if ((active0 & 0x800L) != 0L)
            {
                matchedKind = 11;
                matchedPos = 1;
            }
            return matchKeywordLevel2(active0, 128L);
        case 115:
            if ((active0 & 0x10000L) != 0L)
            {
                matchedKind = 16;
                matchedPos = 1;
            }
            return matchKeywordLevel2(active0, 16384L);
        case 117:
            return matchKeywordLevel2(active0, 64L);
        case 78:
            if ((active0 & 0x8000L) != 0L)
            {
                matchedKind = 15;
                matchedPos = 1;
            }
            return matchKeywordLevel2(active0, 1024L);
        default:
            break;
        }
        // No candidate continues past this character. matchNfa(0, 1) rescans from the start and
        // keeps any match recorded at position 1.
        return matchNfa(0, 1);
    }

    /**
     * Each deeper level first intersects the candidate set with the kinds allowed at that position
     * (old0 & active0), so an empty set ends keyword matching. For "AND": 'A' gives bit 10, 'N'
     * keeps 1024 & 1024, and 'D' records kind 10 at position 2.
     */
    private final int matchKeywordLevel2(long old0, long active0)
    {
        // An empty intersection means no keyword continues with the previous character. The state
        // machine decides, and a keyword recorded at an earlier position stays available to it.
        if (((active0 &= old0) == 0L))
        {
            return matchNfa(0, 1);
        }
        try
        {
            curChar = charStream.readChar();
        }
        catch (IOException e)
        {
            return matchNfa(0, 1);
        }
        switch (curChar)
        {
        case 67:
            return matchKeywordLevel3(active0, 16384L);
        case 68:
            if ((active0 & 0x400L) != 0L)
            {
                matchedKind = 10;
                matchedPos = 2;
            }
            break;
        case 75:
            return matchKeywordLevel3(active0, 8192L);
        case 76:
            return matchKeywordLevel3(active0, 320L);
        case 84:
            if ((active0 & 0x200L) != 0L)
            {
                matchedKind = 9;
                matchedPos = 2;
            }
            return matchKeywordLevel3(active0, 4096L);
        case 85:
            return matchKeywordLevel3(active0, 128L);
        case 99:
            return matchKeywordLevel3(active0, 16384L);
        case 100:
            if ((active0 & 0x400L) != 0L)
            {
                matchedKind = 10;
                matchedPos = 2;
            }
            break;
        case 107:
            return matchKeywordLevel3(active0, 8192L);
        case 108:
            return matchKeywordLevel3(active0, 320L);
        case 116:
            if ((active0 & 0x200L) != 0L)
            {
                matchedKind = 9;
                matchedPos = 2;
            }
            return matchKeywordLevel3(active0, 4096L);
        case 117:
            return matchKeywordLevel3(active0, 128L);
        default:
            break;
        }
        // The second argument tells matchNfa how many characters past the first were read, so it
        // can rewind and reconcile the stream position.
        return matchNfa(0, 2);
    }

    /**
     * Third keyword character: completes kinds 6, 7 or 13 at position 3, or narrows to candidates
     * that need a fourth character.
     */
    private final int matchKeywordLevel3(long old0, long active0)
    {
        if (((active0 &= old0) == 0L))
        {
            return matchNfa(0, 2);
        }
        try
        {
            curChar = charStream.readChar();
        }
        catch (IOException e)
        {
            return matchNfa(0, 2);
        }
        switch (curChar)
        {
        case 65:
            return matchKeywordLevel4(active0, 16384L);
        case 69:
            // The candidate bits tell which keyword is being completed, since the same letter can
            // end more than one of them.
            if ((active0 & 0x80L) != 0L)
            {
                matchedKind = 7;
                matchedPos = 3;
            }
            else if ((active0 & 0x2000L) != 0L)
            {
                matchedKind = 13;
                matchedPos = 3;
            }
            break;
        case 76:
            if ((active0 & 0x40L) != 0L)
            {
                matchedKind = 6;
                matchedPos = 3;
            }
            break;
        case 83:
            return matchKeywordLevel4(active0, 256L);
        case 87:
            return matchKeywordLevel4(active0, 4096L);
        case 97:
            return matchKeywordLevel4(active0, 16384L);
        case 101:
            if ((active0 & 0x80L) != 0L)
            {
                matchedKind = 7;
                matchedPos = 3;
            }
            else if ((active0 & 0x2000L) != 0L)
            {
                matchedKind = 13;
                matchedPos = 3;
            }
            break;
        case 108:
            if ((active0 & 0x40L) != 0L)
            {
                matchedKind = 6;
                matchedPos = 3;
            }
            break;
        case 115:
            return matchKeywordLevel4(active0, 256L);
        case 119:
            return matchKeywordLevel4(active0, 4096L);
        default:
            break;
        }
        return matchNfa(0, 3);
    }

    /**
     * Fourth keyword character: completes kind 8 at position 4 and passes candidates 12 and 14 on
     * to the next level.
     */
    private final int matchKeywordLevel4(long old0, long active0)
    {
        if (((active0 &= old0) == 0L))
        {
            return matchNfa(0, 3);
        }
        try
        {
            curChar = charStream.readChar();
        }
        catch (IOException e)
        {
            return matchNfa(0, 3);
        }
        switch (curChar)
        {
        case 69:
            if ((active0 & 0x100L) != 0L)
            {
                matchedKind = 8;
                matchedPos = 4;
            }
            return matchKeywordLevel5(active0, 4096L);
        case 80:
            return matchKeywordLevel5(active0, 16384L);
        case 101:
            if ((active0 & 0x100L) != 0L)
            {
                matchedKind = 8;
                matchedPos = 4;
            }
            return matchKeywordLevel5(active0, 4096L);
        case 112:
            return matchKeywordLevel5(active0, 16384L);
        default:
            break;
        }
        return matchNfa(0, 4);
    }

    /**
     * Fifth keyword character: completes kind 14 at position 5, and kind 12 still needs one more
     * character.
     */
    private final int matchKeywordLevel5(long old0, long active0)
    {
        if (((active0 &= old0) == 0L))
        {
            return matchNfa(0, 4);
        }
        try
        {
            curChar = charStream.readChar();
        }
        catch (IOException e)
        {
            return matchNfa(0, 4);
        }
        switch (curChar)
        {
        case 69:
            if ((active0 & 0x4000L) != 0L)
            {
                matchedKind = 14;
                matchedPos = 5;
            }
            return matchKeywordLevel6(active0, 4096L);
        case 101:
            if ((active0 & 0x4000L) != 0L)
            {
                matchedKind = 14;
                matchedPos = 5;
            }
            return matchKeywordLevel6(active0, 4096L);
        default:
            break;
        }
        return matchNfa(0, 5);
    }

    /**
     * Sixth keyword character: the longest spelling here, completing kind 12 at position 6 before
     * the final check by matchNfa.
     */
    private final int matchKeywordLevel6(long old0, long active0)
    {
        if (((active0 &= old0) == 0L))
        {
            return matchNfa(0, 5);
        }
        try
        {
            curChar = charStream.readChar();
        }
        catch (IOException e)
        {
            return matchNfa(0, 5);
        }
        switch (curChar)
        {
        case 78:
            if ((active0 & 0x1000L) != 0L)
            {
                matchedKind = 12;
                matchedPos = 6;
            }
            break;
        case 110:
            if ((active0 & 0x1000L) != 0L)
            {
                matchedKind = 12;
                matchedPos = 6;
            }
            break;
        default:
            break;
        }
        return matchNfa(0, 6);
    }

    private final int stopAtPosition(int pos, int kind)
    {
        matchedKind = kind;
        matchedPos = pos;
        return pos + 1;
    }
}
