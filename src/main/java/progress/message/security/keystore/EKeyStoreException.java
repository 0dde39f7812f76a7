/*
 * Checked exception carrying only a message, raised when a keystore operation fails.
 */
package progress.message.security.keystore;

public class EKeyStoreException extends Exception {

	public EKeyStoreException(String msg) {
		super(msg);
	}
}
