package progress.message.net.ssl.iaik;

/**
 * The texts of this package, from its own prBundle.
 */
class prAccessor {
    static String getString(String name) {
        try {
            // Any failure, whether a missing bundle or a missing key, gives back the key itself,
            // so callers always get a string.
            return progress.message.net.ssl.prAccessor.getResource("progress.message.net.ssl.iaik.prBundle").getTranString(name);
        }
        catch (Exception e) {
            return name;
        }
    }
}
