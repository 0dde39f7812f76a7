/*
 * Usage error subtype with no members, built only through its implicit constructor.
 */
package progress.message.client;

public class EDefaultHandlerNotSet extends EUsage {
}
