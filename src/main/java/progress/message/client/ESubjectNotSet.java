/*
 * Usage error subtype whose only constructor keeps EUsage's default message text.
 */
package progress.message.client;

public class ESubjectNotSet extends EUsage {

    public ESubjectNotSet() {
        super();
    }
}
