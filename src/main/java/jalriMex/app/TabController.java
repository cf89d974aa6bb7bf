package jalriMex.app;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javafx.scene.control.Alert;

/**
 * Base of the tab controllers. Each one binds the controls of its tab, which it reads from parent.
 */
public abstract class TabController {
	/** A host name of dot-separated labels, for example "node01.example.com". */
	protected static final Pattern PATTERN_HOST_NAME = Pattern.compile(
			"[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");
	/** An IPv4 address, for example "192.168.1.1", or an IPv6 address such as "::1". */
	protected static final Pattern PATTERN_IP_ADDRESS = Pattern.compile(
			"((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])"
					+ "|([0-9A-Fa-f]{0,4}:){2,7}[0-9A-Fa-f]{0,4}");

	protected final JalriMexController parent;

	protected TabController(JalriMexController parent) {
		if (parent == null) throw new IllegalArgumentException("parent is null.");
		this.parent = parent;
	}

	protected abstract void initialize();

	/**
	 * Returns the license file stored in parent.sshData. When it is missing or not a regular file,
	 * an error alert is shown and null is returned.
	 */
	protected File checkLicenseFile() {
		String licensePath = parent.sshData.getLicensePath();
		File licenseFile = licensePath == null || licensePath.isEmpty() ? null : new File(licensePath);
		try {
			if (licenseFile != null && licenseFile.isFile()) return licenseFile;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.initOwner(parent.stage);
		alert.setHeaderText("You have to select License File.");
		alert.show();
		return null;
	}

	/** Returns the text of the file, or null when it cannot be read. */
	protected String getContentOfFile(File file) {
		if (file == null) return null;
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
