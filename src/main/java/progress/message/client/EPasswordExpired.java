/*
 * Security policy violation subtype with no members and the default message.
 */
package progress.message.client;

public class EPasswordExpired extends ESecurityPolicyViolation {
}
