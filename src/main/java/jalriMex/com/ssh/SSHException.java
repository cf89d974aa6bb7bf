/*
 * Checked exception for SSH operations, carrying a message or a cause.
 */
package jalriMex.com.ssh;

public class SSHException extends Exception {

	public SSHException(String message) {
		super(message);
	}

	public SSHException(Exception e) {
		super(e);
	}
}
