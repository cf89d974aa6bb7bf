/*
 * Binds the SSH connection controls held by the parent controller to its shared sshData. Each
 * setup method fills its control from sshData, then attaches a listener that writes every edit
 * back and calls updateStatusOfTab, which recolours empty or malformed values. Every setup method
 * returns early when its control is null, so absent controls are skipped. The host ID button runs
 * advanceLCG on a worker thread and posts the parsed ID back on the FX thread. The mail and proxy
 * buttons open dialogs built from the same sshData and stage.
 */
package jalriMex.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;

import jalriMex.app.flex.Flex;
import jalriMex.com.env.Environments;
import jalriMex.com.ssh.SSHException;
import jalriMex.com.ssh.SSHResult;
import jalriMex.com.svg.SVGLibrary;
import jalriMex.com.ui.ToggleGraphics;

public final class HostTabController extends TabController {
	private static final double GRAPHIC_SIZE = 20;
	private static final String GRAPHIC_CLASS = "piclight-button";

	private static final double TOGGLE_WIDTH = 395;
	private static final double TOGGLE_HEIGHT = 24;

	private static final String TOGGLE_TEXT_YES = "yes";
	private static final String TOGGLE_TEXT_NO = "no";

	private static final String TOGGLE_STYLE = "-fx-base: transparent";
	private static final String TOGGLE_STYLE_YES = "toggle-graphic-on";
	private static final String TOGGLE_STYLE_NO = "toggle-graphic-off";

	/**
	 * Shown in the host ID field when the lookup fails; updateStatusOfTab paints it red and the
	 * mail button rejects it as a missing ID.
	 */
	private static final String HOST_ID_ERROR = "ERROR";

	/**
	 * Placeholder for the key button. The button text itself holds the chosen path, so getKeyPath
	 * and updateStatusOfTab treat this exact text as no key.
	 */
	private static final String DEFAULT_KEY_TEXT = "Select File";

	protected HostTabController(JalriMexController parent) {
		super(parent);
	}
	@Override
	protected void initialize() {
		// Each setup fills its control before adding its listener, so loading from sshData does
		// not write back. updateStatusOfTab runs last, once every control holds its value.
		setupHostNameField();
		setupHostIdField();
		setupHostIdButton();
		setupMailButton();
		setupPortField();
		setupProxyToggle();
		setupProxyButton();
		setupUserField();
		setupKeyButton();
		setupKeyClearButton();
		setupPassField();
		updateStatusOfTab();
	}

	private void setupHostNameField() {
		if (parent.hostNameField == null) return;
		parent.hostNameField.setTooltip(new Tooltip("Host name or IP address"));
		updateHostNameField();
		parent.hostNameField.textProperty().addListener(observable -> {
			parent.sshData.setHostName(getHostName());
			updateStatusOfTab();
		});
	}
	private void updateHostNameField() {
		if (parent.hostNameField == null) return;
		String value = parent.sshData.getHostName();
		parent.hostNameField.setText(value == null ? "" : value);
	}
	private String getHostName() {
		if (parent.hostNameField == null) return null;
		String value = parent.hostNameField.getText();
		// Values are trimmed before storing, so "  host " reaches sshData as "host"; the getters
		// below follow the same rule.
		return value == null ? null : value.trim();
	}

	private void setupHostIdField() {
		if (parent.hostIdField == null) return;
		updateHostIdField();
		parent.hostIdField.textProperty().addListener(observable -> {
			parent.sshData.setHostId(getHostId());
			updateStatusOfTab();
		});
		// Enter in the host ID field fires the handler the host ID button has at that moment. The
		// handler is looked up per event, so this works even though setupHostIdButton runs after
		// this method.
		parent.hostIdField.setOnAction(event -> {
			if (parent.hostIdButton == null) return;
			EventHandler<ActionEvent> handler = parent.hostIdButton.getOnAction();
			if (handler != null) handler.handle(new ActionEvent());
		});
	}
	private void updateHostIdField() {
		if (parent.hostIdField == null) return;
		String value = parent.sshData.getHostId();
		parent.hostIdField.setText(value == null ? "" : value);
	}
	private String getHostId() {
		if (parent.hostIdField == null) return null;
		String value = parent.hostIdField.getText();
		return value == null ? null : value.trim();
	}

	private void setupHostIdButton() {
		if (parent.hostIdButton == null) return;
		parent.hostIdButton.getStyleClass().add("operation-button");
		parent.hostIdButton.setOnAction(event -> {
			// Button and field are locked and the field cleared while the lookup runs. Clearing
			// fires the text listener, so sshData holds an empty host ID until the result arrives.
			parent.hostIdButton.setDisable(true);
			if (parent.hostIdField != null) {
				parent.hostIdField.setText("");
				parent.hostIdField.setDisable(true);
			}
			// executeAdvanceLCG may block on the remote call, so it runs on a plain thread and
			// every control update goes through Platform.runLater.
			Thread thread = new Thread(() -> {
				String hostId = executeAdvanceLCG();
				Platform.runLater(() -> {
					parent.hostIdButton.setDisable(false);
					if (parent.hostIdField != null) {
						// A null or empty result shows HOST_ID_ERROR rather than leaving the field
						// blank.
						if (hostId == null || hostId.isEmpty())
							parent.hostIdField.setText(HOST_ID_ERROR);
						else
							parent.hostIdField.setText(hostId);
						parent.hostIdField.setDisable(false);
						parent.hostIdField.requestFocus();
					}
				});
			});
			thread.start();
		});
	}
	/**
	 * Returns the host ID parsed from the first output line. Returns null when execution throws,
	 * gives no result or a nonzero exit code, when the output is empty or lacks COMPOSITE, or when
	 * reading or closing fails.
	 */
	private String executeAdvanceLCG() {
		Flex flex = new Flex("advanceLCG");
		flex.addUploadingFile("advanceLCG");
		SSHResult sshResult = null;
		try {
			sshResult = flex.execute(true);
		} catch (SSHException e) {
			e.printStackTrace();
			sshResult = null;
		}
		if (sshResult == null || sshResult.getExitCode() != 0) {
			// On failure, any output stream is closed before returning null.
			InputStream inpStream = sshResult == null ? null : sshResult.getInputStream();
			if (inpStream != null) try {
				inpStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		String hostId = null;
		BufferedReader reader = null;
		try {
			reader = sshResult.getInputReader();
			if (reader == null) return null;
			// the host ID is the value following "COMPOSITE" in the first output line
			String line = reader.readLine();
			if (line == null || line.isEmpty()) return null;
			int index = line.indexOf("COMPOSITE");
			if (index < 0) return null;
			line = line.substring(index);
			// For a first line "x COMPOSITE=AB12 y", the substring is "COMPOSITE=AB12 y",
			// splitting on runs of '=' or whitespace gives [COMPOSITE, AB12, y], and AB12 is
			// returned. A line ending in "COMPOSITE" gives one element and null.
			String[] subLine = line.split("[=\\s]+");
			if (subLine != null && subLine.length > 1)
				hostId = subLine[1];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failure to close the reader replaces any parsed ID with null.
				return null;
			}
		}
		return hostId;
	}

	private void setupMailButton() {
		if (parent.mailButton == null) return;
		parent.mailButton.getStyleClass().add("operation-button");
		parent.mailButton.setOnAction(event -> {
			// Checks the values in sshData, not the fields. Both are trimmed, and the error marker
			// counts as a missing ID.
			String hostName = parent.sshData.getHostName();
			String hostId = parent.sshData.getHostId();
			hostName = hostName == null ? null : hostName.trim();
			hostId = hostId == null ? null : hostId.trim();
			if (hostName == null || hostName.isEmpty()
					|| hostId == null || hostId.isEmpty() || HOST_ID_ERROR.equals(hostId)) {
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.initOwner(parent.stage);
				alert.setHeaderText("You have to set Host Name and get Host ID.");
				alert.show();
				return;
			}
			SendingMail sendingMail = new SendingMail(hostName, hostId, parent.stage);
			sendingMail.showAndMail();
		});
	}

	private void setupPortField() {
		if (parent.portField == null) return;
		parent.portField.setTooltip(new Tooltip("integer >= 0"));
		updatePortField();
		parent.portField.textProperty().addListener(observable -> {
			parent.sshData.setPort(getPort());
			updateStatusOfTab();
		});
	}
	private void updatePortField() {
		if (parent.portField == null) return;
		String value = parent.sshData.getPort();
		parent.portField.setText(value == null ? "" : value);
	}
	private String getPort() {
		if (parent.portField == null) return null;
		String value = parent.portField.getText();
		return value == null ? null : value.trim();
	}

	private void setupProxyToggle() {
		if (parent.proxyToggle == null) return;
		// The toggle's own text is cleared and its base made transparent, so only the generated
		// graphic with its yes or no label shows.
		parent.proxyToggle.setText("");
		parent.proxyToggle.setStyle(TOGGLE_STYLE);
		updateProxyToggle();
		updateProxyToggleGraphic();
		// A selection change swaps the graphic, stores the flag, and through updateStatusOfTab
		// enables or disables the proxy settings button.
		parent.proxyToggle.selectedProperty().addListener(observable -> {
			updateProxyToggleGraphic();
			parent.sshData.setWithProxy(parent.proxyToggle.isSelected());
			updateStatusOfTab();
		});
	}
	private void updateProxyToggle() {
		if (parent.proxyToggle == null) return;
		parent.proxyToggle.setSelected(parent.sshData.isWithProxy());
	}
	private void updateProxyToggleGraphic() {
		if (parent.proxyToggle == null) return;
		if (parent.proxyToggle.isSelected()) {
			parent.proxyToggle.setGraphic(ToggleGraphics.getGraphic(TOGGLE_WIDTH, TOGGLE_HEIGHT, true,
					TOGGLE_TEXT_YES, TOGGLE_STYLE_YES));
		} else {
			parent.proxyToggle.setGraphic(ToggleGraphics.getGraphic(TOGGLE_WIDTH, TOGGLE_HEIGHT, false,
					TOGGLE_TEXT_NO, TOGGLE_STYLE_NO));
		}
	}

	private void setupProxyButton() {
		if (parent.proxyButton == null) return;
		parent.proxyButton.setText("");
		parent.proxyButton.getStyleClass().add(GRAPHIC_CLASS);
		parent.proxyButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.CONTROL, GRAPHIC_SIZE, null, GRAPHIC_CLASS));
		parent.proxyButton.setOnAction(event -> {
			// The dialog receives sshData itself, so settings it applies land in the same object
			// this tab edits.
			ProxyDialog dialog = new ProxyDialog(parent.sshData);
			dialog.initOwner(parent.stage);
			dialog.showAndSetProperties();
		});
	}

	private void setupUserField() {
		if (parent.userField == null) return;
		updateUserField();
		parent.userField.textProperty().addListener(observable -> {
			parent.sshData.setUser(getUser());
			updateStatusOfTab();
		});
	}
	private void updateUserField() {
		if (parent.userField == null) return;
		String value = parent.sshData.getUser();
		parent.userField.setText(value == null ? "" : value);
	}
	private String getUser() {
		if (parent.userField == null) return null;
		String value = parent.userField.getText();
		return value == null ? null : value.trim();
	}

	private void setupKeyButton() {
		if (parent.keyButton == null) return;
		updateKeyButton();
		parent.keyButton.setOnAction(event -> {
			// The chooser starts in the folder of the current key when that key is an existing
			// file. Otherwise it starts in .ssh under the home path with id_rsa proposed, or in
			// the home path itself when .ssh is not a directory.
			String initPath = getKeyPath();
			File initFile = initPath == null ? null : new File(initPath);
			boolean hasInitFile = false;
			try {
				if (initFile != null && initFile.isFile()) hasInitFile = true;
			} catch (Exception e) {
				hasInitFile = false;
			}
			File initDir = null;
			String initName = null;
			if (hasInitFile) {
				initDir = initFile.getParentFile();
				initName = initFile.getName();
			} else {
				initDir = new File(Environments.getHomePath(), ".ssh");
				initName = "id_rsa";
				try {
					if (!initDir.isDirectory()) initDir = initDir.getParentFile();
				} catch (Exception e) {
				}
			}
			FileChooser chooser = new FileChooser();
			chooser.setTitle("Path of SSH private key");
			if (initDir != null) chooser.setInitialDirectory(initDir);
			if (initName != null && !initName.isEmpty()) chooser.setInitialFileName(initName);
			// The button stays disabled while the modal dialog blocks. With no stage, no dialog is
			// shown and nothing changes.
			parent.keyButton.setDisable(true);
			File keyFile = parent.stage == null ? null : chooser.showOpenDialog(parent.stage);
			parent.keyButton.setDisable(false);
			String keyPath = keyFile == null ? null : keyFile.getPath();
			keyPath = keyPath == null ? null : keyPath.trim();
			// Cancelling gives null, which keeps the previous key.
			if (keyPath != null && !keyPath.isEmpty()) {
				// The path is stored in the button text first and read back through getKeyPath, so
				// sshData gets the same trimmed value the button shows.
				setKeyButtonText(keyPath);
				parent.sshData.setKeyPath(getKeyPath());
				updateStatusOfTab();
			}
			parent.keyButton.requestFocus();
		});
	}
	private void setupKeyClearButton() {
		if (parent.keyClearButton == null) return;
		parent.keyClearButton.setText("");
		parent.keyClearButton.getStyleClass().add(GRAPHIC_CLASS);
		parent.keyClearButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.CROSS, GRAPHIC_SIZE, null, GRAPHIC_CLASS));
		// Restores the placeholder and clears the key path in sshData; updateStatusOfTab then
		// disables this clear button again.
		parent.keyClearButton.setOnAction(event -> {
			setKeyButtonText(null);
			parent.sshData.setKeyPath(null);
			updateStatusOfTab();
		});
	}
	private void updateKeyButton() {
		if (parent.keyButton == null) return;
		String value = parent.sshData.getKeyPath();
		value = value == null ? null : value.trim();
		setKeyButtonText(value);
	}
	private String getKeyPath() {
		if (parent.keyButton == null) return null;
		String value = parent.keyButton.getText();
		if (DEFAULT_KEY_TEXT.equals(value)) value = null;
		return value == null ? null : value.trim();
	}
	/**
	 * A null or empty path shows the placeholder and drops the tooltip; otherwise the full path is
	 * both text and tooltip.
	 */
	private void setKeyButtonText(String keyPath) {
		if (parent.keyButton == null) return;
		if (keyPath == null || keyPath.isEmpty()) {
			parent.keyButton.setText(DEFAULT_KEY_TEXT);
			parent.keyButton.setTooltip(null);
		} else {
			parent.keyButton.setText(keyPath);
			parent.keyButton.setTooltip(new Tooltip(keyPath));
		}
	}

	private void setupPassField() {
		if (parent.passField == null) return;
		updatePassField();
		parent.passField.textProperty().addListener(observable -> {
			parent.sshData.setPassword(getPassword());
			updateStatusOfTab();
		});
	}
	private void updatePassField() {
		if (parent.passField == null) return;
		String value = parent.sshData.getPassword();
		parent.passField.setText(value == null ? "" : value);
	}
	private String getPassword() {
		if (parent.passField == null) return null;
		String value = parent.passField.getText();
		return value == null ? null : value.trim();
	}

	/**
	 * Recomputes every control's look from its current text. Red marks a missing or invalid value,
	 * darkened yellow a value that is present but questionable, and null restores the default
	 * style. Only styles and enabled states change; sshData is never written.
	 */
	private void updateStatusOfTab() {
		if (parent.hostNameField != null) {
			String text = parent.hostNameField.getText();
			text = text == null ? null : text.trim();
			if (text == null || text.isEmpty()) {
				parent.hostNameField.setStyle("-fx-base: red");
			} else if (PATTERN_HOST_NAME.matcher(text).matches()) {
				parent.hostNameField.setStyle(null);
			} else if (PATTERN_IP_ADDRESS.matcher(text).matches()) {
				parent.hostNameField.setStyle(null);
			} else {
				parent.hostNameField.setStyle("-fx-base: derive(yellow, -20.0%)");
			}
		}
		if (parent.hostIdField != null) {
			String text = parent.hostIdField.getText();
			if (HOST_ID_ERROR.equals(text)) {
				parent.hostIdField.setStyle("-fx-base: red");
			} else {
				parent.hostIdField.setStyle(null);
			}
		}
		if (parent.portField != null) {
			String text = parent.portField.getText();
			text = text == null ? null : text.trim();
			// Empty or unparsable text leaves port at -1, so "", "abc" and "-5" are all red, while
			// "22" clears the style.
			int port = -1;
			if (text != null && !text.isEmpty()) {
				try {
					port = Integer.parseInt(text);
				} catch (NumberFormatException e) {
					port = -1;
				}
			}
			if (port < 0) {
				parent.portField.setStyle("-fx-base: red");
			} else {
				parent.portField.setStyle(null);
			}
		}
		if (parent.proxyToggle != null && parent.proxyButton != null) {
			if (parent.proxyToggle.isSelected()) {
				parent.proxyButton.setDisable(false);
			} else {
				parent.proxyButton.setDisable(true);
			}
		}
		if (parent.userField != null) {
			String text = parent.userField.getText();
			text = text == null ? null : text.trim();
			if (text == null || text.isEmpty()) {
				parent.userField.setStyle("-fx-base: red");
			} else if (text.contains("?")) {
				parent.userField.setStyle("-fx-base: derive(yellow, -20.0%)");
			} else {
				parent.userField.setStyle(null);
			}
		}
		// Set by the key check and read by the password check below, so the key must be evaluated
		// first.
		boolean emptyKey = false;
		if (parent.keyButton != null) {
			String text = parent.keyButton.getText();
			text = text == null ? null : text.trim();
			if (text == null || text.isEmpty() || text.equals(DEFAULT_KEY_TEXT)) {
				emptyKey = true;
				parent.keyButton.setStyle(null);
				if (parent.keyClearButton != null) parent.keyClearButton.setDisable(true);
			} else {
				boolean hasKey = false;
				try {
					// A path that does not name an existing file is painted red, but the clear
					// button stays enabled so it can be removed.
					if (new File(text).isFile()) hasKey = true;
				} catch (Exception e) {
					hasKey = false;
				}
				if (hasKey) {
					parent.keyButton.setStyle(null);
				} else {
					parent.keyButton.setStyle("-fx-base: red");
				}
				if (parent.keyClearButton != null) parent.keyClearButton.setDisable(false);
			}
		}
		if (parent.passField != null) {
			String text = parent.passField.getText();
			text = text == null ? null : text.trim();
			if (text == null || text.isEmpty()) {
				// An empty password is red when no key is chosen either, and only yellow when a
				// key path is set.
				if (emptyKey) {
					parent.passField.setStyle("-fx-base: red");
				} else {
					parent.passField.setStyle("-fx-base: derive(yellow, -20.0%)");
				}
			} else {
				parent.passField.setStyle(null);
			}
		}
	}
}
