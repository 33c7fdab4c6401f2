package malcolm.rmswizard;

/**
 * Checked failure for backup data whose header is not that of a record store backup.
 */
public class InvalidRMSDataException extends Exception {
	/**
	 * The message is what getMessage returns.
	 */
	public InvalidRMSDataException(String message) {
		super(message);
	}
}
