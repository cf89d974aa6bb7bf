package jalriMex.com.ssh.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Something that SSHServer uploads to, or downloads from, a file on the server.
 */
public interface Transportable {
	String getFileNameOnServer();

	/** The directory on the server, relative to the user's home, or null for the home itself. */
	String getDirectoryPathOnServer();

	/** The local content to upload. */
	InputStream getInputStream() throws IOException;

	/** Where the downloaded content goes. */
	OutputStream getOutputStream() throws IOException;

	/** Whether an upload replaces the file on the server, rather than resuming it. */
	boolean isOverwrite();
}
