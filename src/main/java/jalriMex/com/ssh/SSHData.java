/*
 * Holds connection settings (host, port, user, key path, passwords, proxy, license path) as one
 * process-wide instance loaded from a JSON file in the home directory. getInstance reads the file
 * once and falls back to an empty instance with port "22" when the file is absent or unreadable.
 * Every setter stores its value and rewrites the whole file. Both passwords are kept encrypted
 * with Crypter in the fields, and thus in the file, and are decrypted on each getter call. Setters
 * and getters synchronize on the instance; getInstance does not.
 */
package jalriMex.com.ssh;

import java.io.File;
import java.io.IOException;

import jalriMex.com.crypt.CryptException;
import jalriMex.com.crypt.Crypter;
import jalriMex.com.env.Environments;
import jalriMex.com.io.JsonReaderWriter;

public final class SSHData {

	// ============================= Const/Variable area

	private static final String SSH_FILE_NAME = ".jalriMex"; // BE CAUTION, This is for local home.

	/**
	 * The key handed to every Crypter built for the user password and the proxy password.
	 */
	private static final String CRYPT_KEY = "jalriMexCryptKey";

	private static SSHData instance = null;

	private String hostName      = null; // "192.168.1.1", "localhost"
	private String hostId   	 = null; // "???-??-????"
	private String port          = "22";
	private String user          = null; // "root"
	private String keyPath       = null; // "~/.ssh/id_rsa"
	/**
	 * Kept encrypted; getPassword returns the plain text.
	 */
	private String password      = null; // password of the user or password of the keyPath

	private boolean withProxy    = false;
	private String proxyHost     = null;
	private String proxyPort     = null; // "8080"
	private String proxyUser     = null;
	private String proxyPassword = null;

	private String licensePath   = null; // "Service.lic"

	// ============================= Const/Variable area


	protected static SSHData getInstance() {

		// The file is read only while no instance is cached. A default instance created here is
		// not written until a setter runs.
		if(instance == null) {
			instance = SSHData.readFile();
		}

		if(instance == null) {
			instance = new SSHData();
		}

		return instance;
	}

	private static File getFile() {

		// Yields null when the home path is null or blank, which makes both reading and writing do
		// nothing.
		String homePath = Environments.getHomePath();

		if(homePath == null) {
			return null;
		}

		homePath = homePath.trim();

		if(homePath.isEmpty()) {
			return null;
		}

		return new File(homePath, SSH_FILE_NAME);
	}

	/**
	 * Returns null when there is no file, when the path is not a regular file, or on a read error
	 * (printed); getInstance then uses a default instance.
	 */
	private static SSHData readFile() {

		File file = SSHData.getFile();

		if(file == null) {
			return null;
		}

		try {
			if(file.isFile() == false) {
				return null;
			}
		}
		catch(Exception e) {
			return null;
		}

		SSHData obj = null;

		try {
			JsonReaderWriter jsonRW = new JsonReaderWriter(file);
			obj = jsonRW.read(SSHData.class);
		}
		catch(IOException e) {
			e.printStackTrace();
			obj = null;
		}

		return obj;
	}

	/**
	 * A write error is printed and ignored, so the value in memory stays set while the file may
	 * still hold the old one.
	 */
	private static void writeFile(SSHData obj) {

		if(obj == null)
			return;

		File file = SSHData.getFile();

		if(file == null)
			return;

		try {
			JsonReaderWriter jsonRW = new JsonReaderWriter(file);
			jsonRW.write(obj);
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	private SSHData() {
		// Nothing.
	}

	public synchronized void setHostName(String hostName) {
		// String setters trim their value, keep null as null, and rewrite the file, so each call
		// costs one full file write.
		this.hostName = hostName == null ? null: hostName.trim();
		SSHData.writeFile(this);
	}

	public synchronized void setHostId(String hostId) {
		this.hostId = hostId == null ? null: hostId.trim();
		SSHData.writeFile(this);
	}

	public synchronized void setPort(String port) {
		this.port = port == null ? null: port.trim();
		SSHData.writeFile(this);
	}

	/**
	 * Goes through the String setter, so the file is written once.
	 */
	public synchronized void setPort(int portNumber) {
		this.setPort(Integer.toString(portNumber));
	}

	public synchronized void setUser(String user) {
		this.user = user == null ? null: user.trim();
		SSHData.writeFile(this);
	}

	public synchronized void setKeyPath(String keyPath) {
		this.keyPath = keyPath == null ? null: keyPath.trim();
		SSHData.writeFile(this);
	}

	/**
	 * Not trimmed. A null or empty value is stored as given; any other value is encrypted, and if
	 * encryption fails the field becomes null and that is what gets saved.
	 */
	public synchronized void setPassword(String password) {
		this.password = password;
		if(this.password != null && !this.password.isEmpty()) {
			Crypter crypter = new Crypter(CRYPT_KEY);
			try {
				this.password = crypter.encrypt(this.password);
			}
			catch(CryptException e) {
				e.printStackTrace();
				this.password = null;
			}
		}
		SSHData.writeFile(this);
	}

	public synchronized void setWithProxy(boolean withProxy) {
		this.withProxy = withProxy;
		SSHData.writeFile(this);
	}

	public synchronized void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost == null ? null: proxyHost.trim();
		SSHData.writeFile(this);
	}

	public synchronized void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort == null ? null: proxyPort.trim();
		SSHData.writeFile(this);
	}

	public synchronized void setProxyPort(int proxyPortNumber) {
		this.setProxyPort(Integer.toString(proxyPortNumber));
	}

	public synchronized void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser == null ? null: proxyUser.trim();
		SSHData.writeFile(this);
	}

	public synchronized void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
		if(this.proxyPassword != null && !this.proxyPassword.isEmpty()) {
			Crypter crypter = new Crypter(CRYPT_KEY);
			try {
				this.proxyPassword = crypter.encrypt(this.proxyPassword);
			}
			catch(CryptException e) {
				e.printStackTrace();
				this.proxyPassword = null;
			}
		}
		SSHData.writeFile(this);
	}

	public synchronized void setLicensePath(String licensePath) {
		this.licensePath = licensePath == null ? null: licensePath.trim();
		SSHData.writeFile(this);
	}

	public synchronized String getHostName() {
		return this.hostName;
	}

	public synchronized String getHostId() {
		return this.hostId;
	}

	public synchronized String getPort() {
		return this.port;
	}

	public synchronized String getUser() {
		return this.user;
	}

	public synchronized String getKeyPath() {
		return this.keyPath;
	}

	/**
	 * Maps both null and empty to null; a decryption failure is printed and also gives null.
	 */
	public synchronized String getPassword() {

		if(this.password == null || this.password.isEmpty())
			return null;

		Crypter crypter = new Crypter(CRYPT_KEY);
		try {
			return crypter.decrypt(this.password);
		}
		catch(CryptException e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized boolean isWithProxy() {
		return this.withProxy;
	}

	public synchronized String getProxyHost() {
		return this.proxyHost;
	}

	public synchronized String getProxyPort() {
		return this.proxyPort;
	}

	public synchronized String getProxyUser() {
		return this.proxyUser;
	}

	/**
	 * Unlike getPassword, a null or empty value is returned unchanged, so an empty string can come
	 * back.
	 */
	public synchronized String getProxyPassword() {

		if(this.proxyPassword == null || this.proxyPassword.isEmpty())
			return this.proxyPassword;

		// stored encrypted by setProxyPassword
		Crypter crypter = new Crypter(CRYPT_KEY);
		try {
			return crypter.decrypt(this.proxyPassword);
		}
		catch(CryptException e) {
			e.printStackTrace();
			return null;
		}
	}

	public synchronized String getLicensePath() {
		return this.licensePath;
	}
}
