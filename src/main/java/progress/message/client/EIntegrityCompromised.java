/*
 * Security exception with the default message; ENonrepudiationFailed and EPrivacyCompromised
 * extend it.
 */
package progress.message.client;

public class EIntegrityCompromised extends ESecurityGeneralException {

    public EIntegrityCompromised() {
        super();
    }
}
