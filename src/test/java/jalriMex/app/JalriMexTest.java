/*
 * Writes a settings file, opens the window, and checks the order of the five tabs and that the
 * stored host fields and proxy flag appear in the controls. The settings have to be written before
 * open, because the window shows them when it opens.
 */
package jalriMex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;

/** Job 1: the window opens with its five tabs and shows what ~/.jalriMex holds. */
class JalriMexTest {
	@Test
	void windowShowsTabsAndStoredHostSettings() throws Exception {
		FxWindow.writeSettings("{\"hostName\": \"node01\", \"hostId\": \"ABC123\", \"port\": \"2222\","
				+ " \"user\": \"alice\", \"withProxy\": true}");
		// FxWindow starts the FX platform and opens the window once per test JVM, so this class
		// relies on having a JVM of its own.
		FxWindow.open();

		TabPane tabPane = (TabPane) FxWindow.stage.getScene().getRoot();
		assertEquals("Host License Start Status Stop",
				tabPane.getTabs().stream().map(Tab::getText).collect(Collectors.joining(" ")));
		assertTrue(FxWindow.stage.isShowing());
		assertEquals("node01", FxWindow.text("hostNameField"));
		assertEquals("ABC123", FxWindow.text("hostIdField"));
		assertEquals("2222", FxWindow.text("portField"));
		assertEquals("alice", FxWindow.text("userField"));
		ToggleButton proxyToggle = FxWindow.lookup("proxyToggle");
		// A stored withProxy of true must select the toggle and enable the proxy button.
		assertTrue(proxyToggle.isSelected());
		assertFalse(FxWindow.<Button>lookup("proxyButton").isDisabled());
	}
}
