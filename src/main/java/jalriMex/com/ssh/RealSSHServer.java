/*
 * Runs shell commands and SFTP transfers over one shared JSch session, opened on demand from the
 * SSHData settings (host, user, key or password, optional HTTP proxy). Each operation first takes
 * a slot from counters guarded by this object's monitor, then gets the session through
 * createSession and opens its own channel. In finally it releases the slot and, after any failure,
 * tries to drop the session so a later call reconnects. The first session creation starts a
 * background thread that about every five seconds waits until no channel is open and then closes
 * the session. stop closes the session, marks the object dead and wakes every waiter.
 */
package jalriMex.com.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;

import jalriMex.com.env.Environments;
import jalriMex.com.ssh.transport.Transportable;

public final class RealSSHServer extends SSHServer {

	// ============================= Const/Variable area

	private static final int DEFAULT_PORT					=      22;
	/**
	 * Size of the copy buffer in downloadFile and of the BufferedInputStream wrapped around the
	 * remote stream.
	 */
	private static final int BYTE_BUFFER					=    1024;	// 1KB

	/**
	 * Cap applied separately to commands in flight (accessCounter) and to transfers in flight
	 * (transportCounter); further callers block in countUpAccess or countUpTransport.
	 */
	private static final int MAX_ACCESS						=       8;

	/**
	 * Number of command timeouts tolerated before the shared session is dropped: with 10, the 11th
	 * timeout triggers it and the count restarts at 0.
	 */
	private static final int MAX_COMMAND_TIME_OUT			=      10;

	/**
	 * Poll counts for the three command lengths; each poll sleeps EXEC_SLEEP_TIME, so 128 polls
	 * allow about 12.8 s and 2048 about 204.8 s before a command counts as timed out.
	 */
	private static final int EXEC_SLEEP_ITER					=	 128;
	private static final int EXEC_SLEEP_LONG_ITER			=	2048;
	private static final int EXEC_SLEEP_LONG_LONG_ITER		=  10000;	// 1000sec

	private static final long EXEC_SLEEP_TIME				=     100;	// 0.1sec
	/**
	 * Length of the background thread's timed wait between attempts to close an idle session.
	 */
	private static final long DEL_SESSION_TIME				=   5000;	// 5sec

	/**
	 * States of the background closer: INITIAL until the first session is created, RUNNING while
	 * its thread loops, STOPPED after stop, which also cuts the timed wait short.
	 */
	private static final int DEL_SESSION_MODE_INITIAL	=   0;
	private static final int DEL_SESSION_MODE_RUNNING	=   1;
	private static final int DEL_SESSION_MODE_STOPPED	=   2;

	/**
	 * Longest command text written to the log; longer text is cut to 125 characters plus "...".
	 */
	private static final int LOG_COMMAND_LENGTH =  128;

	/**
	 * Guarded by this object's monitor and cleared only by stop; once false, createSession returns
	 * null and every wait loop stops waiting.
	 */
	private boolean alive = true;

	/**
	 * The one session shared by all channels; null until first use and after each
	 * deleteSessionNoSync. Read and written only under this object's monitor.
	 */
	private Session session = null;

	/**
	 * Guarded by deleteSessionLock rather than by this, so the background thread's timed wait does
	 * not hold the monitor that the counters need.
	 */
	private int deleteSessionMode = DEL_SESSION_MODE_INITIAL;
	private Object deleteSessionLock = new Object();

	/**
	 * Timeouts seen since the last forced session drop, across all commands; guarded by this.
	 */
	private int commandTimeOut = 0;

	/**
	 * Commands plus transfers currently using the session; deleteSession will not close the
	 * session while it is above zero.
	 */
	private int channelCounter = 0;
	private int accessCounter = 0;
	private int transportCounter = 0;

	// ============================= Const/Variable area


	protected RealSSHServer(SSHData data) {
		super(data);
	}

	/**
	 * Falls back to 22 when the configured port is missing, empty or not a number, e.g. "2222"
	 * gives 2222 and "abc" gives 22.
	 */
	private int integerPort() {

		  String port = this.data.getPort();
		  if(port == null || port.isEmpty())
			  return DEFAULT_PORT;

		  int portNumber = DEFAULT_PORT;
		  try {
			  portNumber = Integer.parseInt(port);
		  } catch(NumberFormatException e) {
			  portNumber = DEFAULT_PORT;
		  }
		  return portNumber;
	 }

	/**
	 * Returns the shared session, connecting it on first use, or null once stopped or when user or
	 * host is missing. Connecting happens while this monitor is held, so counter updates and other
	 * callers wait until connect finishes or fails.
	 */
	private Session createSession() throws JSchException {

		Session session0 = null;

		synchronized(this) {

			if(this.alive == false)
				return null;

			session0 = this.createSessionNoSync();
		}

		synchronized(this.deleteSessionLock) {

			// The move from INITIAL to RUNNING happens only once under the lock, so only one
			// closer thread is ever started.
			if(this.deleteSessionMode == DEL_SESSION_MODE_INITIAL) {
				this.deleteSessionMode = DEL_SESSION_MODE_RUNNING;
				this.deleteSessionAuto();
			}
		}

		return session0;
	}

	/**
	 * Caller must hold this monitor. Returns the existing session unchanged when there is one, so
	 * settings changed later in SSHData take effect only after the session has been dropped.
	 */
	private Session createSessionNoSync() throws JSchException {

		if(this.session != null)
			return this.session;

		String user = this.data.getUser();
		if(user == null || user.isEmpty())
			return null;

		String host = this.data.getHostName();
		if(host == null || host.isEmpty())
			return null;

		JSch jsch = new JSch();
		// Host keys come from the home directory's known_hosts and StrictHostKeyChecking is "yes",
		// so connect fails for any host not already listed there.
		jsch.setKnownHosts(Environments.getHomePath() + "/.ssh/known_hosts");

		String keyPath = this.data.getKeyPath();
		String password = this.data.getPassword();

		boolean hasPrivateKey = false;

		// With a key path, the password acts as the key's passphrase and is not sent as the login
		// password (see the check below).
		if(keyPath != null && !keyPath.isEmpty()) {

			hasPrivateKey = true;

			if(password != null && !password.isEmpty())
				jsch.addIdentity(keyPath, password);
			else
				jsch.addIdentity(keyPath);
		}

		Session session0 = jsch.getSession(user, host, this.integerPort());
		// Stored before connect: if connect throws, the field still holds this session until a
		// deleteSession call disconnects it and sets it back to null.
		this.session = session0;
		session0.setConfig("StrictHostKeyChecking", "yes");

		if(hasPrivateKey == false) {
			if(password != null && !password.isEmpty()) {
				session0.setPassword(password);
			}
		}

		// The proxy is applied only when host and port are both non-blank and the port parses to a
		// non-negative number; otherwise the session connects directly even though withProxy is
		// set.
		if(this.data.isWithProxy() == true) {

			ProxyHTTP proxy = null;

			String proxyHost = this.data.getProxyHost();
			String proxyPort = this.data.getProxyPort();

			proxyHost = proxyHost == null ? null : proxyHost.trim();
			proxyPort = proxyPort == null ? null : proxyPort.trim();

			if(proxyHost != null && !proxyHost.isEmpty() && proxyPort != null && !proxyPort.isEmpty()) {

				int intProxyPort = -1;

				try {
					intProxyPort = Integer.parseInt(proxyPort);
				} catch (NumberFormatException e) {
					intProxyPort = -1;
				}

				if(intProxyPort >= 0) {
					proxy = new ProxyHTTP(proxyHost, intProxyPort);
				}
			}

			if(proxy != null) {

				String proxyUser = this.data.getProxyUser();
				String proxyPass = this.data.getProxyPassword();

				proxyUser = proxyUser == null ? null : proxyUser.trim();
				proxyPass = proxyPass == null ? null : proxyPass.trim();

				// Proxy credentials are set only when both the trimmed user and the trimmed
				// password are non-empty.
				if(proxyUser != null && !proxyUser.isEmpty() && proxyPass != null && !proxyPass.isEmpty()) {
					proxy.setUserPasswd(proxyUser, proxyPass);
				}

				session0.setProxy(proxy);
			}
		}

		System.out.println("[SSH] Session Opening @" + LocalDateTime.now());

		session0.connect();

		System.out.println("[SSH] Session Opened @" + LocalDateTime.now());

		return this.session;
	}

	/**
	 * With waiting true, blocks until no channel is open (or stop was called) and then closes;
	 * with waiting false, closes only if no channel is open right now and otherwise leaves the
	 * session in place. wait releases the monitor, so the counters can change meanwhile.
	 */
	private synchronized void deleteSession(boolean waiting) {

		if(waiting == true) {
			while(this.alive == true && this.channelCounter > 0) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		else if(this.alive == true && this.channelCounter > 0) {
			return;
		}

		this.deleteSessionNoSync();
	}

	/**
	 * Caller must hold this monitor. A failing disconnect is printed, and the field is still set
	 * to null so the next createSession builds a new session.
	 */
	private void deleteSessionNoSync() {

		if(this.session == null)
			return;

		try {
			System.out.println("[SSH] Session Closing @" + LocalDateTime.now());
			this.session.disconnect();
			System.out.println("[SSH] Session Closed @" + LocalDateTime.now());

		} catch(Exception e) {
			e.printStackTrace();
		}

		this.session = null;
	}

	/**
	 * Each pass checks alive, waits up to DEL_SESSION_TIME while the mode is RUNNING, then blocks
	 * in deleteSession(true) until the session is idle and closes it; the loop ends on the first
	 * pass after stop clears alive.
	 */
	private void deleteSessionAuto() {

		Thread thread = new Thread(() -> {

			while(true) {

				synchronized(this) {

					if(this.alive == false)
						break;
				}

				synchronized(this.deleteSessionLock) {
					if(this.deleteSessionMode == DEL_SESSION_MODE_RUNNING) {
						try {
							this.deleteSessionLock.wait(DEL_SESSION_TIME);
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					}
				}

				this.deleteSession(true);
			}
		});

		thread.start();
	}

	/**
	 * Clears alive under this, so notifyAll releases callers blocked for a slot or in
	 * deleteSession; blocked slot takers then pass the cap, and createSession gives them null.
	 * Setting STOPPED and notifying deleteSessionLock ends the closer's timed wait so its thread
	 * can exit.
	 */
	@Override
	public void stop() {

		synchronized(this) {
			this.deleteSessionNoSync();
			this.alive = false;
			this.notifyAll();
		}

		synchronized(this.deleteSessionLock) {
			this.deleteSessionMode = DEL_SESSION_MODE_STOPPED;
			this.deleteSessionLock.notifyAll();
		}
	}

	// do not nesting
	private synchronized void countUpAccess() {

		// Blocks while eight commands are running; the wait releases the monitor so
		// countDownAccess can free a slot. Every call must be matched by exactly one
		// countDownAccess, which executeCommand does in finally.
		while(this.alive == true && this.accessCounter >= MAX_ACCESS) {
			System.out.println("[SSH] too much access !!");
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		++this.accessCounter;
		++this.channelCounter;
	}

	// do not nesting
	private synchronized void countDownAccess() {
		--this.accessCounter;
		--this.channelCounter;
		// Wakes both slot waiters and a deleteSession(true) waiting for channelCounter to reach
		// zero.
		this.notifyAll();
	}

	// do not nesting
	private synchronized void countUpTransport() {

		// Same scheme as countUpAccess, with its own cap for SFTP transfers; both kinds add to
		// channelCounter.
		while(this.alive == true && this.transportCounter >= MAX_ACCESS) {
			System.out.println("[SSH] too much transport !!");
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		++this.transportCounter;
		++this.channelCounter;
	}

	// do not nesting
	private synchronized void countDownTransport() {
		--this.transportCounter;
		--this.channelCounter;
		this.notifyAll();
	}

	private void connectChannel(Channel channel) throws JSchException {

		if(channel == null)
			return;

		channel.connect();
	}

	/**
	 * Allows about 12.8 s (128 polls of 0.1 s) before the command counts as timed out.
	 */
	@Override
	public SSHResult executeCommand(String command, boolean withStdout, boolean withStderr)
			throws SSHException {
		return this.executeCommand(command, withStdout, withStderr, EXEC_SLEEP_ITER);
	}

	/**
	 * Allows about 204.8 s (2048 polls) before the command counts as timed out.
	 */
	@Override
	public SSHResult executeLongCommand(String command, boolean withStdout, boolean withStderr)
			throws SSHException {
		return this.executeCommand(command, withStdout, withStderr, EXEC_SLEEP_LONG_ITER);
	}

	/**
	 * Allows about 1000 s (10000 polls) before the command counts as timed out.
	 */
	@Override
	public SSHResult executeLongLongCommand(String command, boolean withStdout, boolean withStderr)
			throws SSHException {
		return this.executeCommand(command, withStdout, withStderr, EXEC_SLEEP_LONG_LONG_ITER);
	}

	/**
	 * Returns null for a null or blank command without touching the session. Otherwise it takes a
	 * slot, runs the command on an exec channel, waits for it in finally, and builds the result
	 * from the captured buffers.
	 */
	private SSHResult executeCommand(
			String command, boolean withStdout, boolean withStderr, int sleepIter)
			throws SSHException {

		if(command == null)
			return null;

		command = command.trim();

		if(command.isEmpty()) {
			return null;
		}

		// Newlines become "; " only in the logged text; the command itself is sent as trimmed.
		String logCommand = command.replace("\n", "; ");

		if(logCommand.length() > LOG_COMMAND_LENGTH) {
			// e.g. a 200-character command is logged as its first 125 characters followed by
			// "...", 128 in all.
			logCommand = logCommand.substring(0, LOG_COMMAND_LENGTH - 3) + "...";
		}

		System.out.println("[SSH] Command: " + logCommand + " (Start) @" + LocalDateTime.now());

		Session  session0 = null;
		ChannelExec channel = null;
		InputStream  inputStream = null;
		InputStream  errorStream = null;

		// stdout and stderr are taken in as they arrive, so none is lost and no pipe fills
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		ByteArrayOutputStream errorBuffer = new ByteArrayOutputStream();

		// -1, as for a command that gave no exit status, unless the command's own is read
		int exitStatus = -1;

		boolean forceCloseAndDeleteSession = false;

		// Taken before the try so that finally always pairs it with countDownAccess; may block
		// while eight commands are running.
		this.countUpAccess();

		try {
			session0 = this.createSession();

			// createSession gives null after stop or when user or host is missing; then no channel
			// is opened and the result carries exit status -1.
			if(session0 != null) {
				channel = (ChannelExec)session0.openChannel("exec");
			}

			if(channel != null) {

				channel.setCommand(command);

				// A stream that was not requested stays unset, and the matching result stream is
				// null.
				if(withStdout == true)
					channel.setOutputStream(outputBuffer);

				if(withStderr == true)
					channel.setErrStream(errorBuffer);

				this.connectChannel(channel);
			}
		}
		catch(Exception e) {
			// Set before rethrowing so finally skips waiting for the command and tries to drop the
			// session.
			forceCloseAndDeleteSession = true;
			throw new SSHException(e);
		}
		finally {

			if(channel != null) {
				try {
					if(forceCloseAndDeleteSession == false) {
						// A timeout is not raised as an error: the channel is still disconnected,
						// and the exit status is read afterwards in either case.
						forceCloseAndDeleteSession = this.waitUntilCommandDone(channel, command, sleepIter);
					}
					channel.disconnect();
					exitStatus = channel.getExitStatus();
				}
				catch(Exception e) {
					e.printStackTrace();
					forceCloseAndDeleteSession = true;
				}
			}

			// Released before deleteSession so this call's own channel no longer counts; otherwise
			// deleteSession(false) would always see an open channel and keep the session.
			this.countDownAccess();

			if(forceCloseAndDeleteSession == true) {
				// Passing false leaves the session open when other channels are still using it.
				this.deleteSession(false);
			}
		}

		// Output is wrapped only after the channel is disconnected, so the result holds everything
		// captured; these lines are not reached when an exception was thrown above.
		if(withStdout == true)
			inputStream = new ByteArrayInputStream(outputBuffer.toByteArray());

		if(withStderr == true)
			errorStream = new ByteArrayInputStream(errorBuffer.toByteArray());

		SSHResult result = new SSHResult(exitStatus);
		result.setInputStream(inputStream);
		result.setErrorStream(errorStream);

		System.out.println("[SSH] Command: " + logCommand + " (End)   @" + LocalDateTime.now());

		return result;
	}

	/**
	 * Polls isClosed every 0.1 s up to sleepIter times. It returns true only when this timeout
	 * pushes the shared count past MAX_COMMAND_TIME_OUT; a command that completes in time does not
	 * reset that count. An interrupted sleep throws, which the caller treats as a failure.
	 */
	private boolean waitUntilCommandDone(ChannelExec channel, String command, int sleepIter) throws Exception {

		if(channel == null)
			return false;

		int sleepCount = 0;
		boolean timeOut = false;

		while(channel.isClosed() == false) {
			if(sleepCount >= sleepIter) {
				timeOut = true;
				break;
			}
			++sleepCount;
			Thread.sleep(EXEC_SLEEP_TIME);
		}

		boolean forceCloseAndDeleteSession = false;

		if(timeOut == true) {
			System.out.println("[SSH] COMMAND-TIMEOUT: " + (command == null ? "?" : command));
			synchronized(this) {
				++this.commandTimeOut;
				if(this.commandTimeOut > MAX_COMMAND_TIME_OUT) {
					this.commandTimeOut = 0;
					forceCloseAndDeleteSession = true;
				}
			}
		}

		return forceCloseAndDeleteSession;
	}

	/**
	 * Returns false for a null transportable, a blank file name, a failed mkdir or a null input
	 * stream; true once an SFTP channel was opened and no exception escaped.
	 */
	@Override
	public boolean uploadFile(Transportable transportable) throws SSHException {

		if(transportable == null)
			return false;

		String fileName = transportable.getFileNameOnServer();
		if(fileName == null || fileName.isEmpty())
			return false;

		String dirPath = transportable.getDirectoryPathOnServer();
		if(dirPath != null && !dirPath.isEmpty()) {
			// The path is wrapped in single quotes, and each quote inside it becomes '"'"' (close,
			// quoted quote, reopen), e.g. a'b becomes 'a'"'"'b'. A non-zero exit code stops the
			// upload before any SFTP channel is opened.
			SSHResult result = this.executeCommand("mkdir -p '" + dirPath.replace("'", "'\"'\"'") + "'");
			if(result == null || result.getExitCode() != 0)
				return false;
		}

		System.out.println("[SSH] Upload: " + fileName + " (Start) @" + LocalDateTime.now());

		Session  session0 = null;
		ChannelSftp channel = null;

		InputStream inpStream = null;

		boolean forceCloseAndDeleteSession = false;

		this.countUpTransport();

		try {
			session0 = this.createSession();

			if(session0 != null) {
				channel = (ChannelSftp)session0.openChannel("sftp");
			}

			if(channel != null) {

				this.connectChannel(channel);

				if(dirPath != null && !dirPath.isEmpty()) {
					// Changes into the directory so the file name is resolved relative to it.
					channel.cd(dirPath);
				}

				if((inpStream = transportable.getInputStream()) != null) {

					// OVERWRITE replaces an existing remote file; RESUME continues a partial
					// remote file instead of replacing it.
					if(transportable.isOverwrite() == true)
						channel.put(inpStream, fileName, ChannelSftp.OVERWRITE);
					else
						channel.put(inpStream, fileName, ChannelSftp.RESUME);
				}
				else {
					// The finally block still disconnects the channel and releases the slot; the
					// "(End)" log line is skipped.
					return false;
				}
			}
		}
		catch(Exception e) {
			forceCloseAndDeleteSession = true;
			throw new SSHException(e);
		}
		finally {

			// The stream obtained from the transportable is closed here on every path, so callers
			// must not reuse it.
			if(inpStream != null) {
				try {
					inpStream.close();
				}
				catch(IOException e) {
					e.printStackTrace();
					forceCloseAndDeleteSession = true;
				}
			}

			if(channel != null) {
				try {
					channel.disconnect();
				}
				catch(Exception e) {
					e.printStackTrace();
					forceCloseAndDeleteSession = true;
				}
			}

			this.countDownTransport();

			if(forceCloseAndDeleteSession == true) {
				this.deleteSession(false);
			}
		}

		System.out.println("[SSH] Upload: " + fileName + " (End)   @" + LocalDateTime.now());

		// false only when createSession returned null, that is after stop or without user or host.
		return channel != null;
	}

	/**
	 * Streams the remote file into the transportable's output stream in 1 KB chunks. Returns false
	 * for a null transportable, a blank file name, or when get or getOutputStream yields null;
	 * true once an SFTP channel was opened and no exception escaped.
	 */
	@Override
	public boolean downloadFile(Transportable transportable) throws SSHException {

		if(transportable == null)
			return false;

		String fileName = transportable.getFileNameOnServer();
		if(fileName == null || fileName.isEmpty())
			return false;

		System.out.println("[SSH] Download: " + fileName + " (Start) @" + LocalDateTime.now());

		String dirPath = transportable.getDirectoryPathOnServer();

		Session  session0 = null;
		ChannelSftp channel = null;

		InputStream inpStream = null;
		OutputStream outStream = null;

		boolean forceCloseAndDeleteSession = false;

		this.countUpTransport();

		try {
			session0 = this.createSession();

			if(session0 != null) {
				channel = (ChannelSftp)session0.openChannel("sftp");
			}

			if(channel != null) {

				this.connectChannel(channel);

				if(dirPath != null && !dirPath.isEmpty()) {
					channel.cd(dirPath);
				}

				// The file name is resolved relative to the directory changed into above, or to
				// the SFTP start directory when no directory was given.
				inpStream = channel.get(fileName);
				inpStream = inpStream == null ? null : new BufferedInputStream(inpStream, BYTE_BUFFER);

				if(inpStream == null)
					return false;

				if((outStream = transportable.getOutputStream()) != null) {

					byte[] buffer = new byte[BYTE_BUFFER];
					int size;

					// Copies until read reports end of stream with -1; nothing is flushed
					// separately, as close below handles that.
					while((size = inpStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, size);
					}
				}
				else {
					return false;
				}
			}
		}
		catch(Exception e) {
			forceCloseAndDeleteSession = true;
			throw new SSHException(e);
		}
		finally {

			// Closes the transportable's output stream as well, before the remote input stream and
			// then the channel; any failure here causes the session to be dropped.
			if(outStream != null) {
				try {
					outStream.close();
				}
				catch(IOException e) {
					e.printStackTrace();
					forceCloseAndDeleteSession = true;
				}
			}

			if(inpStream != null) {
				try {
					inpStream.close();
				}
				catch(IOException e) {
					e.printStackTrace();
					forceCloseAndDeleteSession = true;
				}
			}

			if(channel != null) {
				try {
					channel.disconnect();
				}
				catch(Exception e) {
					e.printStackTrace();
					forceCloseAndDeleteSession = true;
				}
			}

			this.countDownTransport();

			if(forceCloseAndDeleteSession == true) {
				this.deleteSession(false);
			}
		}

		System.out.println("[SSH] Download: " + fileName + " (End)   @" + LocalDateTime.now());

		return channel != null;
	}
}
