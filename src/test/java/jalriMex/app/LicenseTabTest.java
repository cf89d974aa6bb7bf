/*
 * Opens the window with settings that point to a licence file that does not exist, then drops
 * files onto the License tab's text area through a synthetic drag event. A dropped folder must be
 * ignored. A dropped regular file must become the licence path, fill the text area with its
 * content and be saved to the settings file. RemoteJobsTest uses drop to set its licence.
 */
package jalriMex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;

import org.junit.jupiter.api.Test;

import jalriMex.com.ssh.SSHServer;

/** Job 6: the licence file, stored, shown, and dropped on the License tab's text area. */
class LicenseTabTest {
	@Test
	void missingLicenseIsRedAndDroppedFileIsTaken() throws Exception {
		Path missing = FxWindow.HOME.resolve("missing.lic");
		FxWindow.writeSettings("{\"licensePath\": \"" + missing + "\"}");
		FxWindow.open();
		Button licenseButton = FxWindow.lookup("licenseButton");
		assertEquals(missing.toString(), licenseButton.getText());
		assertEquals("-fx-base: red", FxWindow.style("licenseButton"));

		// The licence is written only after the window has opened, so the first checks see the
		// stored path as missing.
		Path license = Files.writeString(FxWindow.HOME.resolve("server.lic"), "SERVER this_host ANY 27000\n");
		// Dropping the home folder itself must change nothing, since it is not a regular file.
		drop(FxWindow.HOME.toFile());
		assertEquals(missing.toString(), licenseButton.getText());
		drop(license.toFile());
		TextArea licenseArea = FxWindow.lookup("licenseArea");
		// The drop may be handled after the event returns, so the text is polled instead of read
		// once.
		FxWindow.waitFor(() -> "SERVER this_host ANY 27000\n".equals(licenseArea.getText()), 5000);
		assertEquals(license.toString(), licenseButton.getText());
		assertEquals("", FxWindow.style("licenseButton"));
		assertEquals(license.toString(), SSHServer.getInstance().getData().getLicensePath());
		assertTrue(FxWindow.readSettings().contains("server.lic"));
	}

	/** Drops the file on the License tab's text area. */
	static void drop(File file) throws Exception {
		TextArea licenseArea = FxWindow.lookup("licenseArea");
		FxWindow.call(() -> {
			// Dragboard has no public constructor, so one is built on a local clipboard through
			// JavaFX internal helpers; this has to run on the FX thread.
			Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			board.setContent(Map.of(DataFormat.FILES, List.of(file)));
			// Only the event type, dragboard and transfer mode matter here; the coordinates are
			// zero and the other arguments are null.
			licenseArea.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.COPY,
					null, null, null));
			return null;
		});
	}
}
