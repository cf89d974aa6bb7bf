/*
 * Builds a blocking OK/Cancel dialog with four proxy fields and copies values between it and an
 * SSHData. showAndSetProperties first loads the current values into the fields, then waits in
 * showAndWait until the dialog closes. It writes all four values back only when the result is OK.
 * Each call reloads the fields, so the same dialog can be shown more than once.
 */
package jalriMex.app;

import java.util.Optional;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

import jalriMex.com.ssh.SSHData;

/**
 * Edits the HTTP proxy settings of an SSHData. They are stored only when OK is pressed.
 */
public final class ProxyDialog extends Dialog<ButtonType> {
	private final SSHData sshData;

	private final TextField hostField = new TextField();
	private final TextField portField = new TextField();
	private final TextField userField = new TextField();
	private final PasswordField passField = new PasswordField();

	public ProxyDialog(SSHData sshData) {
		if (sshData == null) throw new IllegalArgumentException("sshData is null.");
		this.sshData = sshData;
		setTitle("HTTP Proxy");
		setHeaderText("HTTP Proxy");
		GridPane grid = new GridPane();
		grid.setHgap(8);
		grid.setVgap(8);
		grid.addRow(0, new Label("Proxy Host"), hostField);
		grid.addRow(1, new Label("Proxy Port"), portField);
		grid.addRow(2, new Label("Proxy User"), userField);
		grid.addRow(3, new Label("Proxy Password"), passField);
		getDialogPane().setContent(grid);
		getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
	}

	/** Shows the stored values and, on OK, stores the edited ones. */
	public void showAndSetProperties() {
		// Loading happens here rather than in the constructor, so edits left over from an earlier
		// cancelled showing are dropped; a null stored value shows as an empty field.
		hostField.setText(valueOf(sshData.getProxyHost()));
		portField.setText(valueOf(sshData.getProxyPort()));
		userField.setText(valueOf(sshData.getProxyUser()));
		passField.setText(valueOf(sshData.getProxyPassword()));
		Optional<ButtonType> result = showAndWait();
		// An empty result, which means the dialog was closed without a button, counts the same as
		// Cancel and leaves SSHData unchanged.
		if (!result.isPresent() || result.get() != ButtonType.OK) return;
		sshData.setProxyHost(hostField.getText());
		// The port is stored as the typed text; no number check is made here.
		sshData.setProxyPort(portField.getText());
		sshData.setProxyUser(userField.getText());
		sshData.setProxyPassword(passField.getText());
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}
}
