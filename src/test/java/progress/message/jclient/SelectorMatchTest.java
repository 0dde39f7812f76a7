/*
 * Parses each selector string with Selector and evaluates it against one TextMessage that carries
 * int, double, float, string and boolean properties plus priority and delivery-mode headers. Every
 * string in yes must match and every string in no must not. The two lists pin down arithmetic,
 * LIKE, IN, BETWEEN and IS NULL, and the three-valued logic applied to a property that is not set.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.junit.Test;

import progress.message.jclient.parser.Selector;

/**
 * The SQL-92 subset of selectors, matched against a provider message's headers and properties.
 */
public class SelectorMatchTest
{
    /**
     * A new parser is built over a StringReader for every expression, so parses never share state;
     * MessageSelector() yields the parsed tree and match evaluates it.
     */
    private static boolean match(javax.jms.Message m, String expr) throws Exception
    {
        return new Selector(new StringReader(expr)).MessageSelector().match(m);
    }

    @Test
    public void nodeRules() throws Exception
    {
        TextMessage m = new TextMessage();
        m.setIntProperty("i", 3);
        m.setDoubleProperty("d", 2.5);
        m.setFloatProperty("f", 1.5f);
        m.setStringProperty("s", "ab_cd");
        m.setBooleanProperty("b", true);
        m.setJMSPriority(6);
        m.setJMSDeliveryMode(javax.jms.DeliveryMode.PERSISTENT);
        // Worked cases: "i / 2 = 1" holds because 3 / 2 is truncated to 1 between integers, and "s
        // LIKE '_b%d'" holds for "ab_cd" because _ takes 'a' and % takes "_c".
        String[] yes = {"i = 3.0", "i + 0.5 = 3.5", "i / 2 = 1", "d * 2 = 5", "-i < 0", "JMSPriority > 5",
            "unknown > 1 OR i = 3", "NOT (unknown > 1 AND i = 4)", "b", "b = TRUE AND NOT FALSE",
            "s LIKE 'ab!_%' ESCAPE '!'", "s LIKE '_b%d'", "s NOT LIKE 'x%'", "s IN ('x', 'ab_cd')",
            "s NOT IN ('x')", "i BETWEEN 2 AND 4", "d NOT BETWEEN 3 AND 4", "unknown IS NULL",
            "s IS NOT NULL", "s <> 'x'", "i >= 3 AND i <= 3", "f > 1", "f <> 1", "f - 1 > 0",
            "f NOT BETWEEN 1 AND 1", "JMSDeliveryMode = 'PERSISTENT'"};
        for (int k = 0; k < yes.length; k++)
            assertTrue(yes[k], match(m, yes[k]));
        // An unset property makes a comparison unknown rather than false, so "NOT (unknown > 1)"
        // fails too. "i + unknown = 3" also fails, and '.' in LIKE is literal.
        String[] no = {"unknown > 1", "NOT (unknown > 1)", "unknown = 'x' OR FALSE", "unknown IN ('x')",
            "unknown LIKE '%'", "unknown BETWEEN 1 AND 2", "s LIKE 'ab!_' ESCAPE '!'", "s LIKE 'a_'",
            "s IN ('x')", "i NOT BETWEEN 2 AND 4", "s IS NULL", "i + unknown = 3", "i > 3", "f = 1",
            "s LIKE 'ab.cd'"};
        for (int k = 0; k < no.length; k++)
            assertFalse(no[k], match(m, no[k]));
    }
}
