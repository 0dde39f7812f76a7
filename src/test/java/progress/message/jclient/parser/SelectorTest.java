/*
 * Parses JMS message selector text with the Selector parser and checks both the tree it builds and
 * the errors it raises for bad input. parse makes a fresh parser over a StringReader for each
 * call, so no parser state carries from one test to the next. dump turns the tree's console
 * printout into a string by swapping System.out for an in-memory stream and restoring it
 * afterwards. failure returns the ParseException or TokenMgrError that a selector raises, and
 * fails the test when none is thrown.
 */
package progress.message.jclient.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;

import org.junit.Test;

public class SelectorTest {

    private static MessageSelector parse(String s) throws ParseException {
        return new Selector(new StringReader(s)).MessageSelector();
    }

    private static String dump(String s) throws ParseException {
        MessageSelector n = parse(s);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The node dump prints to System.out, so output is redirected here; autoflush makes every
        // printed line reach buf before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            n.dump("");
        } finally {
            System.setOut(out);
        }
        // Carriage returns are removed so the expected text can use "\n" whatever line separator
        // println writes on the platform.
        return buf.toString().replace("\r", "");
    }

    @Test
    public void dumpsEveryOperatorAsANode() throws Exception {
        // Each nesting level adds one space. AND nests to the left: the five conjuncts before OR
        // give four AndTerm levels, the innermost holding the JMSPriority comparison and the IN
        // predicate. The LIKE, BETWEEN and NOT terms are then added one level further out each.
        // The OR's second operand is its own AndTerm, where qty * 2 - 1 becomes SubtractTerm over
        // MultipyTerm. The trailing "" makes the joined text end with a newline.
        assertEquals(String.join("\n", "MessageSelector", " OrTerm", "  AndTerm", "   AndTerm",
            "    AndTerm", "     AndTerm", "      NumericComparison", "       NumericIdentifier",
            "        Identifier : JMSPriority", "       ExactNumericLiteral : 3",
            "      InPredicate : in", "       StringIdentifier", "        Identifier : color",
            "       StringLiteral : red", "       StringLiteral : blue", "     LikePredicate : like ",
            "      StringIdentifier", "       Identifier : name", "      StringLiteral : a%",
            "    BetweenPredicate : between", "     NumericIdentifier", "      Identifier : price",
            "     ExactNumericLiteral : 1", "     ApproxNumericLiteral : 2.5",
            "   NotUnaryExpression", "    NullPredicate : is null", "     Identifier : x",
            "  AndTerm", "   NumericComparison", "    SubtractTerm", "     MultipyTerm",
            "      NumericIdentifier", "       Identifier : qty", "      ExactNumericLiteral : 2",
            "     ExactNumericLiteral : 1", "    ExactNumericLiteral : 5", "   BooleanComparison",
            "    BooleanIdentifier", "     Identifier : flag", "    BooleanLiteral : true", ""),
            dump("JMSPriority > 3 AND color IN ('red', 'blue') AND name LIKE 'a%' AND price "
                 + "BETWEEN 1 AND 2.5 AND NOT (x IS NULL) OR qty * 2 - 1 >= 5 AND flag = TRUE"));
    }

    private static Throwable failure(String s) {
        try {
            parse(s);
        } catch (ParseException | TokenMgrError e) {
            return e;
        }
        // Reaching here means the selector parsed, so the input itself becomes the assertion
        // message.
        throw new AssertionError(s);
    }

    @Test
    public void malformedSelectorNamesLineAndColumn() {
        ParseException e = (ParseException)failure("a = 1 AND\r\n  b > > 2");
        assertEquals(2, e.currentToken.next.beginLine);
        assertEquals(5, e.currentToken.next.beginColumn);
        assertTrue(e.getMessage(), e.getMessage().startsWith("Encountered \"> >\" at line 2, column 5."));
        assertTrue(failure("").getMessage().startsWith("Encountered \"<EOF>\" at line 0, column 0."));
    }

    @Test
    public void unknownCharacterIsALexicalError() {
        Throwable e = failure("a = 1 AND\n  b # 2");
        assertTrue(e instanceof TokenMgrError);
        assertTrue(e.getMessage(), e.getMessage().startsWith("Lexical error at line 2, column 5.  Encountered: \"#\""));
    }

    @Test
    public void unicodeEscapesAreTranslated() throws Exception {
        assertTrue(dump("a = '\\u0041\\\\u0041' OR b\\uu0020= 1").contains("StringLiteral : A\\\\u0041\n"));
        Throwable e = failure("b = 'x\\u00G1'");
        assertTrue(e instanceof TokenMgrError);
        // G is not a hex digit. Counting from the b at column 1, it sits at column 11, which the
        // message reports.
        assertEquals("Invalid escape character at line 1 column 11.", e.getMessage());
    }
}
