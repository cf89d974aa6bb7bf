/*
 * Sets up the start tab's two buttons: one runs lmgrd through a Flex command and then shows its
 * log, the other downloads the log again and shows it. Both handlers disable both buttons and
 * clear the text area on the JavaFX thread. They then do the slow work on a new background thread
 * and hand the text back through Platform.runLater, which re-enables the buttons. The buttons and
 * text area belong to the parent controller and each is null-checked before use. The log is always
 * lmgrd.log under Environments.getHomePath().
 */
package jalriMex.app;

import java.io.File;

import javafx.application.Platform;
import javafx.event.ActionEvent;

import jalriMex.app.flex.Flex;
import jalriMex.com.env.Environments;
import jalriMex.com.svg.SVGLibrary;

public final class StartTabController extends TabController {
	/** スリープ時間 */
	private static final long SLEEP_TIME = 4000L;

	/**
	 * 開始コントローラ
	 * 
	 * @param parent
	 *            親
	 */
	protected StartTabController(JalriMexController parent) {
		super(parent);
	}

	@Override
	protected void initialize() {
		// lmgrdボタンセットアップ
		setupLmgrdButton();

		// lmgrdログボタンセットアップ
		setupLmgrdLogButton();
	}

	/**
	 * lmgrdボタンセットアップ
	 */
	private void setupLmgrdButton() {
		// 開始ボタンを取得し文字を取得
		if (parent.lmgrdButton == null) {
			return;
		}
		String text = parent.lmgrdButton.getText();
		// Null text becomes empty so setText never receives null; otherwise the trimmed label gets
		// two trailing spaces.
		text = ((text == null) ? "" : (text.trim() + "  "));
		parent.lmgrdButton.setText(text);
		parent.lmgrdButton.getStyleClass().add("operation-button");
		parent.lmgrdButton.setGraphic(
				SVGLibrary.getGraphic(SVGLibrary.SVGData.START, 20, null, "operation-button"));
		parent.lmgrdButton.setOnAction((ActionEvent event) -> {
			// ライセンスファイルチェック
			File licenseFile = checkLicenseFile();
			// Without a license file nothing is disabled or started, so the buttons stay usable.
			if (licenseFile == null) {
				return;
			}

			// lmgrd開始ボタンクリック
			if (parent.lmgrdButton != null) {
				// Disabling both buttons keeps a second run or log download from starting while
				// this one works on the same lmgrd.log.
				parent.lmgrdButton.setDisable(true);
			}
			if (parent.lmgrdLogButton != null) {
				parent.lmgrdLogButton.setDisable(true);
			}
			if (parent.lmgrdArea != null) {
				parent.lmgrdArea.setText("");
			}

			Thread thread = new Thread(() -> {
				// ログファイル取得
				File logFile = getLogFile();

				// lmgrd実行
				boolean result = executeLmgrd(licenseFile);

				// ログファイルの内容を取得
				String content = getContentOfFile(logFile);

				// An empty or unreadable log gets one retry: wait SLEEP_TIME (4000 ms), download
				// the log again and reread it.
				if ((content == null) || content.isEmpty()) {
					// リトライ
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Flex flex = new Flex("lmgrd");
					flex.downloadFile(logFile);
					content = getContentOfFile(logFile);
				}

				// content is reassigned above, so this effectively final copy is what the runLater
				// lambda may capture.
				final String content_ = content;
				// UI controls are touched only inside runLater, because this code runs on the
				// background thread.
				Platform.runLater(() -> {
					if (parent.lmgrdButton != null) {
						parent.lmgrdButton.setDisable(false);
					}
					if (parent.lmgrdLogButton != null) {
						parent.lmgrdLogButton.setDisable(false);
					}
					if (parent.lmgrdArea != null) {
						parent.lmgrdArea.setText(content_);
						parent.lmgrdArea.requestFocus();
						// A red base marks a failed run; null clears a red style left by an
						// earlier failure.
						parent.lmgrdArea.setStyle(result ? null : "-fx-base: red");
					}
				});
			});
			thread.start();
		});
	}

	/**
	 * lmgrdログボタンセットアップ
	 */
	private void setupLmgrdLogButton() {
		// ログボタンを取得し文字を取得
		if (parent.lmgrdLogButton == null) {
			return;
		}
		String text = parent.lmgrdLogButton.getText();
		text = ((text == null) ? "" : (text.trim() + "  "));
		parent.lmgrdLogButton.setText(text);
		parent.lmgrdLogButton.getStyleClass().add("operation-button");
		parent.lmgrdLogButton.setGraphic(
				SVGLibrary.getGraphic(SVGLibrary.SVGData.ARROW_ROUND, 20, null, "operation-button"));
		parent.lmgrdLogButton.setOnAction((ActionEvent event) -> {
			if (parent.lmgrdButton != null) {
				parent.lmgrdButton.setDisable(true);
			}
			if (parent.lmgrdLogButton != null) {
				parent.lmgrdLogButton.setDisable(true);
			}
			if (parent.lmgrdArea != null) {
				parent.lmgrdArea.setText("");
			}

			Thread thread = new Thread(() -> {
				// ログファイル取得
				File logFile = getLogFile();

				// ログファイルをDownload
				Flex flex = new Flex("lmgrd");
				// Unlike the start button, this path downloads the log immediately without running
				// lmgrd or retrying.
				flex.downloadFile(logFile);
				String content = getContentOfFile(logFile);

				Platform.runLater(() -> {
					if (parent.lmgrdButton != null) {
						parent.lmgrdButton.setDisable(false);
					}
					if (parent.lmgrdLogButton != null) {
						parent.lmgrdLogButton.setDisable(false);
					}
					if (parent.lmgrdArea != null) {
						parent.lmgrdArea.setText(content);
						parent.lmgrdArea.requestFocus();
					}
				});
			});
			thread.start();
		});
	}

	/**
	 * ログファイルオブジェクトを取得
	 * 
	 * @return ログファイルオブジェクト
	 */
	private File getLogFile() {
		return new File(Environments.getHomePath(), "lmgrd.log");
	}

	/**
	 * lmgrdを実行
	 * 
	 * @param licenseFile
	 *            ライセンスファイル
	 * @return 実行結果
	 */
	private boolean executeLmgrd(File licenseFile) {
		// ライセンスファイルチェック
		try {
			// isFile can throw, e.g. a SecurityException; any exception counts as a failed run.
			if ((licenseFile == null) || !licenseFile.isFile()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		// ログファイル取得
		File logFile = getLogFile();

		// 手元のライセンスファイルを指定し非同期実行
		Flex flex = new Flex("lmgrd", "-c", Flex.quoteArgument(licenseFile.getName()), "-l", Flex.quoteArgument(logFile.getName()));
		// Only the quoted file names, not local paths, are passed to -c and -l; the license file
		// and the named files are added for upload before executeAsync runs with SLEEP_TIME.
		flex.addUploadingFile("lmgrd");
		flex.addUploadingFile("advanced");
		flex.addUploadingFile("advanced-lsb");
		flex.addUploadingFile(licenseFile, true);
		flex.executeAsync(SLEEP_TIME);

		// ログファイルをDownload
		flex.downloadFile(logFile);
		flex.createFlexlmrc();
		// True only means lmgrd was launched; the red style appears only when the license file
		// check above fails, not when the log reports an error.
		return true;
	}
}
