/*
 * Security policy violation subtype that adds nothing and keeps the inherited default message.
 */
package progress.message.client;

public class ECredentialInUse extends ESecurityPolicyViolation {
}
