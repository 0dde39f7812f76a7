/*
 * Exception with no members of its own, which keeps EGeneralException's default STR004 message
 * text.
 */
package progress.message.client;

public class EAlreadyConnected extends EGeneralException {
}
