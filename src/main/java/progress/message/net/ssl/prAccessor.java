/*
 * Looks up message strings by key from the prBundle resources, loading them once into a static
 * cache. If the resources cannot be loaded, every later lookup returns the key itself.
 */
package progress.message.net.ssl;

import java.util.ResourceBundle;

import progress.message.resources.ProgressResources;

public class prAccessor {
    static ProgressResources cachedResources = null;
    static boolean resourcesUnavailable = false;
    public static ProgressResources getResource(String resourcesName) {
        Object res = null;
        try {
            res = ResourceBundle.getBundle(resourcesName);
        }
        catch (Throwable t) {
            //  Try loading the resource class directly.
            try {
                // If getBundle throws, the class of that name is created directly; if that also
                // fails, the flag makes getString stop trying and return keys unchanged.
                res = (Class.forName(resourcesName)).newInstance();
            }
            catch(Exception e) {
                //  The resources are unavailable in this environment.
                resourcesUnavailable = true;
            }
        }
        return (ProgressResources)res;
    }
    public final static String getString(String name) {
        if (resourcesUnavailable) {
            return name;
        }
        if (cachedResources == null) {
            cachedResources = getResource("progress.message.net.ssl.prBundle");
            if (resourcesUnavailable) {
                return name;
            }
        }
        // A lookup error also returns the key, so callers get the key text instead of an
        // exception.
        try {
            return cachedResources.getTranString(name);
        }
        catch (Exception e) {
            return name;
        }
    }
}
