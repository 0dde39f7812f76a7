package progress.message.net.ssl.jsafe;

/**
 * The texts of this package are those of progress.message.net.ssl.
 */
class prAccessor {
    static String getString(String name) {
        // No bundle of its own: keys are looked up in the progress.message.net.ssl texts.
        return progress.message.net.ssl.prAccessor.getString(name);
    }
}
