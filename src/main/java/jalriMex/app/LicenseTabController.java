/*
 * Keeps the license file path in sshData and shows the file's content in a text area. The path
 * lives in the license button's text and is chosen through a file dialog or by dropping a file on
 * the area. setLicenseButtonText updates the button and starts a background read that fills the
 * area. After each change the path is read back through getLicensePath into sshData, and
 * updateStatusOfTab paints the button red while no existing file is selected.
 */
package jalriMex.app;

import java.io.File;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.FileChooser;

public final class LicenseTabController extends TabController {
	private static final String DEFAULT_LICENSE_TEXT = "Select License File";

	protected LicenseTabController(JalriMexController parent) {
		super(parent);
	}
	@Override
	protected void initialize() {
		setupLicenseButton();
		setupLicenseArea();
		updateStatusOfTab();
	}

	private void setupLicenseButton() {
		if (parent.licenseButton == null) return;
		updateLicenseButton();
		parent.licenseButton.setOnAction(event -> {
			// The dialog opens in the current license file's folder only when that file exists;
			// otherwise no initial directory or name is set.
			String initPath = getLicensePath();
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
			}
			FileChooser chooser = new FileChooser();
			chooser.setTitle("Path of License File");
			if (initDir != null) chooser.setInitialDirectory(initDir);
			if (initName != null && !initName.isEmpty()) chooser.setInitialFileName(initName);
			// The button is locked during the blocking dialog. Cancelling leaves the path
			// unchanged.
			parent.licenseButton.setDisable(true);
			File licenseFile = parent.stage == null ? null : chooser.showOpenDialog(parent.stage);
			parent.licenseButton.setDisable(false);
			String licensePath = licenseFile == null ? null : licenseFile.getPath();
			licensePath = licensePath == null ? null : licensePath.trim();
			if (licensePath != null && !licensePath.isEmpty()) {
				setLicenseButtonText(licensePath);
				parent.sshData.setLicensePath(getLicensePath());
				updateStatusOfTab();
			}
			parent.licenseButton.requestFocus();
		});
	}
	private void updateLicenseButton() {
		if (parent.licenseButton == null) return;
		String value = parent.sshData.getLicensePath();
		value = value == null ? null : value.trim();
		setLicenseButtonText(value);
	}
	private String getLicensePath() {
		if (parent.licenseButton == null) return null;
		String value = parent.licenseButton.getText();
		if (DEFAULT_LICENSE_TEXT.equals(value)) value = null;
		return value == null ? null : value.trim();
	}
	private void setLicenseButtonText(String licensePath) {
		if (parent.licenseButton == null) return;
		if (licensePath == null || licensePath.isEmpty()) {
			parent.licenseButton.setText(DEFAULT_LICENSE_TEXT);
			parent.licenseButton.setTooltip(null);
			// Clearing the path also empties the area, so no earlier content remains.
			if (parent.licenseArea != null) parent.licenseArea.setText("");
		} else {
			parent.licenseButton.setText(licensePath);
			parent.licenseButton.setTooltip(new Tooltip(licensePath));
			// The file is read off the FX thread. The text area is only updated inside
			// Platform.runLater, and only while the button still shows this path.
			Thread thread = new Thread(() -> {
				String content = getContentOfFile(new File(licensePath));
				Platform.runLater(() -> {
					if (parent.licenseArea != null && licensePath.equals(parent.licenseButton.getText()))
						parent.licenseArea.setText(content);
				});
			});
			thread.start();
		}
	}

	private void setupLicenseArea() {
		if (parent.licenseArea == null) return;
		// Any drag carrying files is accepted here; the file itself is checked only on drop.
		parent.licenseArea.setOnDragOver(event -> {
			Dragboard board = event.getDragboard();
			if (board == null) return;
			if (board.hasFiles()) event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
		});
		parent.licenseArea.setOnDragDropped(event -> {
			Dragboard board = event.getDragboard();
			if (board == null || !board.hasFiles()) return;
			List<File> files = board.getFiles();
			if (files == null || files.isEmpty()) return;
			// Only the first dropped file is used, and a directory or missing file is ignored.
			File file = files.get(0);
			try {
				if (file == null || !file.isFile()) return;
			} catch (Exception e) {
				return;
			}
			String licensePath = file.getAbsolutePath();
			setLicenseButtonText(licensePath);
			// As with the dialog, sshData receives the path read back from the button text.
			parent.sshData.setLicensePath(getLicensePath());
			updateStatusOfTab();
		});
	}

	/**
	 * Red when no path is set or the path does not name an existing file; otherwise the default
	 * style.
	 */
	private void updateStatusOfTab() {
		if (parent.licenseButton != null) {
			String text = parent.licenseButton.getText();
			text = text == null ? null : text.trim();
			if (text == null || text.isEmpty() || text.equals(DEFAULT_LICENSE_TEXT)) {
				parent.licenseButton.setStyle("-fx-base: red");
			} else {
				boolean hasLicense = false;
				try {
					if (new File(text).isFile()) hasLicense = true;
				} catch (Exception e) {
					hasLicense = false;
				}
				if (hasLicense) {
					parent.licenseButton.setStyle(null);
				} else {
					parent.licenseButton.setStyle("-fx-base: red");
				}
			}
		}
	}
}
