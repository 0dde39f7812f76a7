/*
 * Reads characters one at a time from a Reader, turns a backslash-u escape with four hex digits
 * into the character it names, and records each character's line and column in arrays parallel to
 * the character buffer. BeginToken marks where a token starts, readChar either replays a buffered
 * character left by backup or reads a new one, and GetImage and the begin/end getters read back
 * the slots between tokenBegin and pos.
 */
package progress.message.jclient.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import progress.message.client.prAccessor;
import progress.message.resources.prMessageFormat;

/**
 * Characters for SelectorTokenManager, with \\uXXXX escapes turned into the characters they
 * name. The whole input is kept; slot 0 stands before the first character.
 */
public class ASCII_UCodeESC_CharStream {
    private Reader in;
    /**
     * Slot i of buf, lines and columns together hold one character and the position reached after
     * its last source character.
     */
    private char[] buf;
    private int[] lines, columns;
    /**
     * count is one past the last filled slot, and pos is the current slot; pos + 1 < count means
     * backed-up characters are waiting to be replayed.
     */
    private int count, pos, tokenBegin;
    /**
     * slashes counts a run of backslashes, and pushback holds one character read ahead, -1 when
     * empty.
     */
    private int line, column, slashes, pushback;
    private boolean prevCR, prevLF;

    public ASCII_UCodeESC_CharStream(InputStream stream, int startline, int startcolumn) {
	ReInit(stream, startline, startcolumn);
    }

    public ASCII_UCodeESC_CharStream(Reader reader, int startline, int startcolumn) {
	ReInit(reader, startline, startcolumn);
    }

    public void ReInit(InputStream stream, int startline, int startcolumn) {
	ReInit(new InputStreamReader(stream, StandardCharsets.ISO_8859_1), startline, startcolumn);
    }

    public void ReInit(Reader reader, int startline, int startcolumn) {
	in = reader;
	buf = new char[64];
	lines = new int[64];
	columns = new int[64];
	count = 1;
	pos = 0;
	line = startline;
	// Set one below the start because position increments the column before the first character is
	// recorded.
	column = startcolumn - 1;
	slashes = 0;
	pushback = -1;
	prevCR = prevLF = false;
    }

    public char BeginToken() throws IOException {
	tokenBegin = -1;
	char c = readChar();
	tokenBegin = pos;
	return c;
    }

    /**
     * Throws IOException at the end of the input.
     */
    public char readChar() throws IOException {
	if (pos + 1 == count) {
	    int c = next();
	    if (c == '\\' && slashes++ % 2 == 0) {
		// Read raw, not through next, so a character that is not u is not positioned twice when it
		// is later taken from pushback.
		int u = in.read();
		if (u == 'u') {
		    position('u');
		    while ((u = next()) == 'u')
			;
		    c = Character.digit(u, 16);
		    // The first non-hex digit makes c -1, which ends the loop and raises the escape error
		    // at the current line and column.
		    for (int i = 1; i < 4 && c >= 0; i++) {
			u = Character.digit(next(), 16);
			c = u < 0 ? -1 : c * 16 + u;
		    }
		    if (c < 0)
			throw new TokenMgrError(prMessageFormat.format(prAccessor.getString("PARSER_INVALID_ESCAPE_CHAR"),
			    new Object[] { String.valueOf(line), String.valueOf(column) }), 0);
		    slashes = 0;
		} else {
		    pushback = u;
		}
	    } else if (c != '\\') {
		slashes = 0;
	    }
	    // End of input; tokenBegin is set if BeginToken was still reading, so the getters index a
	    // valid slot.
	    if (c < 0) {
		if (tokenBegin == -1)
		    tokenBegin = pos;
		throw new IOException();
	    }
	    // Full arrays double in size, 64 to 128 and so on, all three together.
	    if (count == buf.length) {
		buf = Arrays.copyOf(buf, count * 2);
		lines = Arrays.copyOf(lines, count * 2);
		columns = Arrays.copyOf(columns, count * 2);
	    }
	    buf[count] = (char)c;
	    lines[count] = line;
	    columns[count++] = column;
	}
	return buf[++pos];
    }

    private int next() throws IOException {
	int c = pushback;
	pushback = -1;
	if (c < 0)
	    c = in.read();
	if (c >= 0)
	    position((char)c);
	return c;
    }

    private void position(char c) {
	column++;
	// CR LF counts as one line break: in "a\r\nb" the \n only arms prevLF, and b becomes column 1
	// of the next line.
	if (prevLF) {
	    prevLF = false;
	    line++;
	    column = 1;
	} else if (prevCR) {
	    prevCR = false;
	    if (c == '\n') {
		prevLF = true;
	    } else {
		line++;
		column = 1;
	    }
	}
	prevCR = c == '\r';
	prevLF |= c == '\n';
    }

    public void backup(int amount) {
	pos -= amount;
    }

    public String GetImage() {
	// The image runs from tokenBegin to pos inclusive.
	return new String(buf, tokenBegin, pos - tokenBegin + 1);
    }

    public int getBeginLine() {
	return lines[tokenBegin];
    }

    public int getBeginColumn() {
	return columns[tokenBegin];
    }

    public int getEndLine() {
	return lines[pos];
    }

    public int getEndColumn() {
	return columns[pos];
    }
}
