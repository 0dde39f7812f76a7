/*
 * Security exception subtype whose single constructor keeps the inherited default message.
 */
package progress.message.client;

public class EInauthenticClient extends ESecurityGeneralException {

    public EInauthenticClient() {
        super();
    }
}
