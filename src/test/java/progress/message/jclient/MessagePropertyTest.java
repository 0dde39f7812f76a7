/*
 * Checks the JMS property conversion rules on a bare Message. Values of each type are set and then
 * read back as other types. Allowed conversions, refused ones, string parsing errors, the
 * read-only flag and clearProperties are each checked in turn.
 */
package progress.message.jclient;

import static org.junit.Assert.*;

import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;

/**
 * Property values read as other types follow the JMS conversion table.
 */
public class MessagePropertyTest
{
    /**
     * The getter is found by name and invoked by reflection. Reflection wraps whatever the getter
     * throws, so the cause is what gets checked. A getter that returns normally reaches fail,
     * whose AssertionError is not caught here.
     */
    private static void refused(Message m, String type, String name) throws Exception
    {
        try
        {
            Message.class.getMethod("get" + type + "Property", String.class).invoke(m, name);
            fail(name + " read as " + type);
        }
        catch (java.lang.reflect.InvocationTargetException e)
        {
            assertTrue(name + " as " + type + ": " + e.getCause(), e.getCause() instanceof MessageFormatException);
        }
    }

    @Test
    public void conversionTable() throws Exception
    {
        Message m = new Message();
        m.setByteProperty("byte", (byte) 7);
        m.setShortProperty("short", (short) 300);
        m.setIntProperty("int", 70000);
        m.setLongProperty("long", 5000000000L);
        m.setFloatProperty("float", 1.5f);
        m.setDoubleProperty("double", 2.25);
        m.setBooleanProperty("bool", true);
        m.setStringProperty("str", "12");
        m.setObjectProperty("strb", "true");

        // Widening reads are allowed: byte to long, short to int, int to long, and float to
        // double.
        assertEquals(7, m.getLongProperty("byte"));
        assertEquals(300, m.getIntProperty("short"));
        assertEquals(70000L, m.getLongProperty("int"));
        assertEquals(1.5, m.getDoubleProperty("float"), 0);
        // Any type reads as a String, and a numeric String parses into a number type, as "12" does
        // here.
        assertEquals("5000000000", m.getStringProperty("long"));
        assertEquals("true", m.getStringProperty("bool"));
        assertEquals(12, m.getByteProperty("str"));
        assertEquals(12.0f, m.getFloatProperty("str"), 0);
        // "true" set through setObjectProperty is stored as a String and parses as a boolean.
        assertTrue(m.getBooleanProperty("strb"));
        // An absent property reads as false for boolean and as null for String.
        assertFalse(m.getBooleanProperty("none"));
        assertNull(m.getStringProperty("none"));
        // getObjectProperty returns the boxed value of the type that was set.
        assertEquals(Integer.valueOf(70000), m.getObjectProperty("int"));

        // Narrowing reads (short to byte, int to short, long to int, double to float) and reads
        // across families (float to long, long to double, boolean to number and back) must raise
        // MessageFormatException.
        refused(m, "Byte", "short");
        refused(m, "Short", "int");
        refused(m, "Int", "long");
        refused(m, "Long", "float");
        refused(m, "Float", "double");
        refused(m, "Double", "long");
        refused(m, "Boolean", "int");
        refused(m, "Int", "bool");
        // A String that does not parse as a number raises NumberFormatException, not
        // MessageFormatException.
        try
        {
            m.getIntProperty("strb");
            fail("\"true\" read as int");
        }
        catch (NumberFormatException e)
        {
        }
        try
        {
            // An object property must be a boxed primitive or a String, so a list is refused.
            m.setObjectProperty("list", new java.util.ArrayList());
            fail("an object property of another type");
        }
        catch (MessageFormatException e)
        {
        }
        // With properties read-only, every setter must raise MessageNotWriteableException.
        m.setPropertiesReadOnly(true);
        try
        {
            m.setIntProperty("int", 1);
            fail("read-only properties");
        }
        catch (MessageNotWriteableException e)
        {
        }
        // clearProperties removes every name and makes the properties writable again, as the last
        // set shows.
        m.clearProperties();
        assertFalse(m.getPropertyNames().hasMoreElements());
        m.setIntProperty("int", 1);
    }
}
