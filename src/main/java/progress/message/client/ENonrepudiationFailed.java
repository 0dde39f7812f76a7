/*
 * Integrity-compromised subtype with no members; EPrivacyCompromised extends it further.
 */
package progress.message.client;

public class ENonrepudiationFailed extends EIntegrityCompromised {
}
