/*
 * Usage error that carries a caller-given message; it offers no default text.
 */
package progress.message.client;

public class EInvalidSubjectSyntax extends EUsage {

    public EInvalidSubjectSyntax(String msg) {
        super(msg);
    }
}
