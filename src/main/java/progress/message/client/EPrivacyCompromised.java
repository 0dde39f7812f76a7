/*
 * Nonrepudiation-failure subtype with no members, so it keeps the default message.
 */
package progress.message.client;

public class EPrivacyCompromised extends ENonrepudiationFailed {
}
