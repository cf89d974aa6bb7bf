/*
 * Adapts a local File to Transportable. The name on the server is the local file's name, and the
 * directory and overwrite flag are returned exactly as passed in. Each stream call opens a new
 * stream on the file, which the caller must close.
 */
package jalriMex.com.ssh.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A local file, transported to or from the file of the same name in a directory on the server.
 */
public final class TransportableFile implements Transportable {
	private final File file;
	private final String directoryOnServer;
	private final boolean overwrite;

	public TransportableFile(File file, String directoryOnServer, boolean overwrite) {
		if (file == null) throw new IllegalArgumentException("file is null.");
		this.file = file;
		// This may be null, which Transportable takes to mean the user's home directory on the
		// server.
		this.directoryOnServer = directoryOnServer;
		this.overwrite = overwrite;
	}

	@Override
	public String getFileNameOnServer() {
		return file.getName();
	}

	@Override
	public String getDirectoryPathOnServer() {
		return directoryOnServer;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// Opening this stream creates the local file or empties it before any downloaded bytes
		// arrive.
		return new FileOutputStream(file);
	}

	@Override
	public boolean isOverwrite() {
		return overwrite;
	}
}
