package progress.message.jclient.parser;

/**
 * Display names of the token kinds, indexed by kind, for error messages.
 */
public interface SelectorConstants {

    /**
     * Indexed by token kind, so the order must match the kinds. Kind 0 is end of input, and kinds
     * 1 to 5 are the whitespace characters.
     */
    String[] tokenImage = {
	"<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\f\"", "\"\\r\"",
	"\"NULL\"", "\"TRUE\"", "\"FALSE\"", "\"NOT\"", "\"AND\"", "\"OR\"",
	"\"BETWEEN\"", "\"LIKE\"", "\"ESCAPE\"", "\"IN\"", "\"IS\"",
	"\"+\"", "\"-\"", "\"*\"", "\"/\"", "\"=\"", "\"<>\"", "\">\"", "\">=\"", "\"<\"", "\"<=\"",
	"<STRING_LITERAL>", "<CHARACTER_LITERAL>", "<EXACT_NUMERIC_LITERAL>",
	"<APPROX_NUMERIC_LITERAL>", "<IDENTIFIER>", "<LETTER>", "<PART_LETTER>",
	"\"(\"", "\")\"", "\",\"",
    };
}
