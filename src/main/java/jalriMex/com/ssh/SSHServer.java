/*
 * Declares the public SSH operations and hands out one process-wide server, always a RealSSHServer
 * built from SSHData.getInstance. Commands come with three time limits (normal, long, long-long).
 * The one- and two-argument forms are final and fill in false for the stdout and stderr flags, so
 * a subclass implements only the three-flag versions plus stop, uploadFile and downloadFile.
 */
package jalriMex.com.ssh;

import jalriMex.com.ssh.transport.Transportable;

public abstract class SSHServer {
	
	// ============================= Const/Variable area
	
	private static SSHServer instance = null;
	
	protected SSHData data;
	
	// ============================= Const/Variable area
	
	
	public static SSHServer getInstance() {
		if(instance == null) {
			// Created lazily without synchronization; after stop the same cached server keeps
			// being returned.
			instance = new RealSSHServer(SSHData.getInstance());
		}
		return instance;
	}
	
	protected SSHServer(SSHData data) {
		// Rejects null data, so subclasses can use the data field without null checks.
		if(data == null) {
			throw new IllegalArgumentException("data is null.");
		}
		this.data = data;
	}
	
	public final SSHData getData() {
		return this.data;
	}
	
	public abstract void stop();
	
	/**
	 * Captures neither stream, so only the result's exit code carries information.
	 */
	public final SSHResult executeCommand(String command) throws SSHException {
		return this.executeCommand(command, false);
	}
	
	public final SSHResult executeCommand(String command, boolean withStdout) throws SSHException {
		return this.executeCommand(command, withStdout, false);
	}
	
	public abstract SSHResult executeCommand(String command, boolean withStdout, boolean withStderr) throws SSHException;
	
	public final SSHResult executeLongCommand(String command) throws SSHException {
		return this.executeLongCommand(command, false);
	}
	
	public final SSHResult executeLongCommand(String command, boolean withStdout) throws SSHException {
		return this.executeLongCommand(command, withStdout, false);
	}
	
	public abstract SSHResult executeLongCommand(String command, boolean withStdout, boolean withStderr) throws SSHException;
	
	public final SSHResult executeLongLongCommand(String command) throws SSHException {
		return this.executeLongLongCommand(command, false);
	}
	
	public final SSHResult executeLongLongCommand(String command, boolean withStdout) throws SSHException {
		return this.executeLongLongCommand(command, withStdout, false);
	}
	
	public abstract SSHResult executeLongLongCommand(String command, boolean withStdout, boolean withStderr) throws SSHException;
	
	public abstract boolean uploadFile(Transportable transportable) throws SSHException;
	
	public abstract boolean downloadFile(Transportable transportable) throws SSHException;
}
