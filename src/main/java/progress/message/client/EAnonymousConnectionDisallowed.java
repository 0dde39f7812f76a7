/*
 * Security policy violation with no members, so it keeps the default message.
 */
package progress.message.client;

public class EAnonymousConnectionDisallowed extends ESecurityPolicyViolation {
}
