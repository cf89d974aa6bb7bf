/*
 * Drives the Host tab of the running window through FxWindow and checks field colours, the
 * settings file and the shared SSHData. The window is opened once for the whole class, with
 * settings that name an empty key file, so both tests use one window and one SSHData.
 * proxyToggleAndDialog turns the proxy off again before it ends. RemoteJobsTest reuses enterProxy
 * to fill in the proxy dialog.
 */
package jalriMex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jalriMex.com.io.JsonReaderWriter;
import jalriMex.com.ssh.SSHData;
import jalriMex.com.ssh.SSHServer;

/** Jobs 2 and 3: the host settings and the proxy settings, edited in the Host tab. */
class HostTabTest {
	/**
	 * These are the three inline styles the tests expect on a field: red, no style, and darkened
	 * yellow.
	 */
	private static final String RED = "-fx-base: red";
	private static final String DEFAULT = "";
	private static final String YELLOW = "-fx-base: derive(yellow, -20.0%)";

	private static Path keyFile;

	@BeforeAll
	static void openWithKeyFile() throws Exception {
		// An empty file is enough, because the test checks only the path shown on the button and
		// the colour of the password field.
		keyFile = Files.createFile(FxWindow.HOME.resolve("id_test"));
		FxWindow.writeSettings("{\"keyPath\": \"" + keyFile + "\"}");
		FxWindow.open();
	}

	@Test
	void editsAreStoredAndColoured() throws Exception {
		Button keyButton = FxWindow.lookup("keyButton");
		// With a key file set, a blank password is expected to show yellow; after the key is
		// cleared it must turn red.
		assertEquals(keyFile.toString(), keyButton.getText());
		assertEquals(YELLOW, FxWindow.style("passField"));
		FxWindow.fire("keyClearButton");
		// fire runs later on the FX thread, so the test waits for the button text to change before
		// it reads the colour.
		FxWindow.waitFor(() -> "Select File".equals(keyButton.getText()), 5000);
		assertEquals(RED, FxWindow.style("passField"));

		FxWindow.type("hostNameField", "");
		assertEquals(RED, FxWindow.style("hostNameField"));
		// The underscore and the exclamation mark break the host-name pattern and give yellow. The
		// padded name in the next step must be trimmed and accepted, as the stored value checked
		// further down shows.
		FxWindow.type("hostNameField", "node_01!");
		assertEquals(YELLOW, FxWindow.style("hostNameField"));
		FxWindow.type("hostNameField", " node01.example.com ");
		assertEquals(DEFAULT, FxWindow.style("hostNameField"));
		FxWindow.type("portField", "abc");
		assertEquals(RED, FxWindow.style("portField"));
		FxWindow.type("portField", "2222");
		assertEquals(DEFAULT, FxWindow.style("portField"));
		FxWindow.type("userField", "");
		assertEquals(RED, FxWindow.style("userField"));
		FxWindow.type("userField", "alice");
		assertEquals(DEFAULT, FxWindow.style("userField"));
		FxWindow.type("passField", "secret");
		assertEquals(DEFAULT, FxWindow.style("passField"));
		FxWindow.type("hostIdField", "ERROR");
		assertEquals(RED, FxWindow.style("hostIdField"));

		// The raw JSON must not contain the password text, yet reading the file back into SSHData
		// must return it. The cleared keyPath must be gone from the file.
		String json = FxWindow.readSettings();
		assertFalse(json.contains("secret"), json);
		assertFalse(json.contains("keyPath"), json);
		SSHData stored = new JsonReaderWriter(FxWindow.HOME.resolve(".jalriMex").toFile()).read(SSHData.class);
		assertEquals("node01.example.com", stored.getHostName());
		assertEquals("2222", stored.getPort());
		assertEquals("alice", stored.getUser());
		assertEquals("secret", stored.getPassword());
	}

	@Test
	void proxyToggleAndDialog() throws Exception {
		ToggleButton proxyToggle = FxWindow.lookup("proxyToggle");
		Button proxyButton = FxWindow.lookup("proxyButton");
		// The toggle's state is read from the label inside its graphic, which reads "no" while off
		// and "yes" while on.
		assertTrue(proxyButton.isDisabled());
		assertEquals("no", toggleText(proxyToggle));
		FxWindow.fire("proxyToggle");
		FxWindow.waitFor(proxyToggle::isSelected, 5000);
		assertFalse(proxyButton.isDisabled());
		assertEquals("yes", toggleText(proxyToggle));

		SSHData sshData = SSHServer.getInstance().getData();
		assertTrue(sshData.isWithProxy());
		// OK must store all four values in the shared SSHData, and the proxy password must not
		// appear as plain text in the settings file.
		enterProxy("proxy.example.com", "8080", "bob", "proxy-secret", ButtonType.OK);
		assertEquals("proxy.example.com", sshData.getProxyHost());
		assertEquals("8080", sshData.getProxyPort());
		assertEquals("bob", sshData.getProxyUser());
		assertEquals("proxy-secret", sshData.getProxyPassword());
		assertFalse(FxWindow.readSettings().contains("proxy-secret"));
		// Cancel must leave every stored value as it was, including the password.
		enterProxy("other.example.com", "1", "carol", "x", ButtonType.CANCEL);
		assertEquals("proxy.example.com", sshData.getProxyHost());
		assertEquals("proxy-secret", sshData.getProxyPassword());

		FxWindow.fire("proxyToggle");
		FxWindow.waitFor(() -> !proxyToggle.isSelected(), 5000);
		assertTrue(proxyButton.isDisabled());
		assertFalse(sshData.isWithProxy());
	}

	private static String toggleText(ToggleButton proxyToggle) throws Exception {
		return FxWindow.call(() -> ((Label) proxyToggle.getGraphic().lookup(".label")).getText());
	}

	/** Opens the proxy dialog, checks it shows the stored values, types new ones and closes it. */
	static void enterProxy(String host, String port, String user, String password, ButtonType buttonType)
			throws Exception {
		SSHData sshData = SSHServer.getInstance().getData();
		String storedHost = sshData.getProxyHost();
		FxWindow.fire("proxyButton");
		DialogPane pane = FxWindow.dialog("HTTP Proxy");
		GridPane grid = (GridPane) pane.getContent();
		// The fields come out in grid order (host, port, user, password) to match the values
		// array. A PasswordField is a TextField, so it is included.
		TextField[] fields = FxWindow.call(() -> grid.getChildren().stream()
				.filter(TextField.class::isInstance).toArray(TextField[]::new));
		String[] values = {host, port, user, password};
		FxWindow.call(() -> {
			// Before typing, this confirms the dialog was filled from the stored host, with null
			// shown as empty.
			assertEquals(storedHost == null ? "" : storedHost, fields[0].getText());
			for (int i = 0; i < fields.length; i++) fields[i].setText(values[i]);
			return null;
		});
		// press waits until the dialog window has closed, so callers can read SSHData straight
		// afterwards.
		FxWindow.press(pane, buttonType);
	}
}
