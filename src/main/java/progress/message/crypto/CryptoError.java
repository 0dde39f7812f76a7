/*
 * Signals crypto failures as an unchecked Error with a localized message; reportError prints a
 * localized title, then the given throwable formatted into another localized message, to standard
 * output.
 */
package progress.message.crypto;

import java.text.MessageFormat;

public class CryptoError extends Error {
    /**
     * Looked up once, when the class is initialized.
     */
    private static final String title = prAccessor.getString("STR007");

    private CryptoError()
    {
        super("I thought this error was impossible to create!");
    }
    CryptoError(String s)
    {
        super(s);
    }
    protected static void reportError(Throwable jobthrowable)
    {
        System.out.println(title);
        Object aobj[] = new Object[1];
        aobj[0] = jobthrowable;
        System.out.println(MessageFormat.format(prAccessor.getString("STR008"), aobj));
    }
}
