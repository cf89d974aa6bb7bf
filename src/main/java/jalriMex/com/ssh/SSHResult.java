/*
 * Carries a command's exit code and its captured stdout and stderr as streams; only code in this
 * package can set them. A stream that was not requested is null, and its reader getter then
 * returns null too.
 */
package jalriMex.com.ssh;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class SSHResult {

	private int exitCode;

	private InputStream inputStream;
	private InputStream errorStream;

	protected SSHResult(int exitCode) {
		this.exitCode = exitCode;
		this.inputStream = null;
		this.errorStream = null;
	}

	protected void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	protected void setErrorStream(InputStream errorStream) {
		this.errorStream = errorStream;
	}

	public int getExitCode() {
		return this.exitCode;
	}

	public InputStream getInputStream() {
		return this.inputStream;
	}

	public InputStream getErrorStream() {
		return this.errorStream;
	}

	/**
	 * Decodes with the platform default charset. Each call wraps the same stream, so bytes one
	 * reader has consumed are gone for the next.
	 */
	public BufferedReader getInputReader() {
		if(this.inputStream != null)
			return new BufferedReader(new InputStreamReader(this.inputStream));
		return null;
	}

	public BufferedReader getErrorReader() {
		if(this.errorStream != null)
			return new BufferedReader(new InputStreamReader(this.errorStream));
		return null;
	}
}
