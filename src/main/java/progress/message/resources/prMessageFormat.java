package progress.message.resources;

import java.text.MessageFormat;

/**
 * Fills the {n} places of a bundle text with the arguments.
 */
public class prMessageFormat {

    public static String format(String pattern, Object[] args) {
        // MessageFormat rules apply: a single quote starts quoted text, so a literal quote must be
        // written twice.
        return MessageFormat.format(pattern, args);
    }
}
