package progress.message.resources;

import java.util.ListResourceBundle;

/**
 * Base of the message bundles (prBundle): a list bundle whose values are
 * TranslatableStrings, looked up by key.
 */
public abstract class ProgressResources extends ListResourceBundle {

    /**
     * Returns the text stored under key.
     */
    public String getTranString(String key) {
        // An unknown key throws MissingResourceException from getObject, and a null key throws
        // NullPointerException.
        return getObject(key).toString();
    }
}
