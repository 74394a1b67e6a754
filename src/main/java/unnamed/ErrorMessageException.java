/*
 * Declares an AppException subclass whose constructor only passes the message on.
 */
package unnamed;

public class ErrorMessageException extends AppException {
	public ErrorMessageException(String message) {
		super(message);
	}
}
