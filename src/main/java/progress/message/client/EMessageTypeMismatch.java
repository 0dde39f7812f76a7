/*
 * Usage error subtype with no members, so it keeps EUsage's default message.
 */
package progress.message.client;

public class EMessageTypeMismatch extends EUsage {
}
