/*
 * Security policy violation subtype with no members and the default message.
 */
package progress.message.client;

public class EInvalidUserId extends ESecurityPolicyViolation {
}
