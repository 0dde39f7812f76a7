package progress.message.resources;

/**
 * One entry of a message bundle. Besides the text, the bundles give the name of
 * the class that uses it, the width it may take, a note for the translator and
 * whether it is to be translated; only the text is kept.
 */
public class TranslatableString {

    private String text;

    public TranslatableString(String text, String context, double width, String note, boolean translate) {
        // Only the text is stored; the other arguments are dropped, so toString gives the text
        // alone.
        this.text = text;
    }

    public String toString() {
        return text;
    }
}
