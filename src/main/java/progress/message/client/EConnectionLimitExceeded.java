/*
 * Exception with no members, so it keeps the default STR004 message text.
 */
package progress.message.client;

public class EConnectionLimitExceeded extends EGeneralException {
}
