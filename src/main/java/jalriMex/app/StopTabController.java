/*
 * Wires the parent's lmdown button so that a click runs lmdown against the chosen license file on
 * the server and shows the resulting log. The handler runs on the JavaFX thread: it validates the
 * license file through the inherited checkLicenseFile, disables the button, clears the output
 * area, then hands the remote work to a new background thread. That thread runs lmdown through
 * Flex, downloads the log, reads it, and posts the UI update back with Platform.runLater. Every
 * parent control is null-checked on each access, so a layout without the button or the area still
 * works.
 */
package jalriMex.app;

import java.io.File;

import javafx.application.Platform;
import javafx.event.ActionEvent;

import jalriMex.app.flex.Flex;
import jalriMex.com.env.Environments;
import jalriMex.com.ssh.SSHException;
import jalriMex.com.ssh.SSHResult;
import jalriMex.com.svg.SVGLibrary;

public final class StopTabController extends TabController {
    //////////////////////////////////// constructor ////////////////////////////////////
    protected StopTabController(JalriMexController parent) {
        super(parent);
    }


    //////////////////////////////////// initialize ////////////////////////////////////
    @Override
    protected void initialize() {
        //////////////////// lmdownButton ////////////////////
        this.setupLmdownButton();
    }


    //////////////////// lmdownButton ////////////////////
    private void setupLmdownButton() {
        if (this.parent.lmdownButton == null) {
            return;
        }

        String text = this.parent.lmdownButton.getText();
        // Trims the label and appends two spaces, so " Stop " becomes "Stop  "; a null label
        // becomes an empty string.
        text = (text == null) ? "" : text.trim() + "  ";
        this.parent.lmdownButton.setText(text);
        this.parent.lmdownButton.getStyleClass().add("operation-button");
        this.parent.lmdownButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.START, 20.0, null, "operation-button"));
        this.parent.lmdownButton.setOnAction((ActionEvent e) -> {
            // Step 0).
            File licenseFile = this.checkLicenseFile();
            // With no usable license file the click does nothing and the button stays enabled.
            if (licenseFile == null) {
                return;
            }

            // Step 1).
            if (this.parent.lmdownButton != null) {
                // Disabling blocks a second concurrent run; only the runLater block below
                // re-enables it, on success or failure alike.
                this.parent.lmdownButton.setDisable(true);
            }
            if (this.parent.lmdownArea != null) {
                this.parent.lmdownArea.setText("");
            }

            // Step 2).
            Thread thread = new Thread(() -> {
                // The SSH upload, execution and download all block, so they stay off the JavaFX
                // thread.
                boolean result = this.executeLmdown(licenseFile);
                // The log is read even after a failed run, so any server output that was
                // downloaded still reaches the user.
                String content = this.getContentOfFile(this.getLogFile());

                // Controls may only be changed on the JavaFX application thread, hence the
                // hand-off.
                Platform.runLater(() -> {
                    if (this.parent.lmdownButton != null) {
                        this.parent.lmdownButton.setDisable(false);
                    }

                    if (this.parent.lmdownArea != null) {
                        this.parent.lmdownArea.setText(content);
                        this.parent.lmdownArea.requestFocus();
                        // A null style clears the inline style after success; a failure paints the
                        // area red.
                        this.parent.lmdownArea.setStyle((result) ? null : "-fx-base: red");
                    }
                });
            });
            thread.start();
        });
    }

    private File getLogFile() {
        // Local log location under the home path; its bare name is also the redirect target on the
        // server, so the download below fetches that file.
        return new File(Environments.getHomePath(), "lmdown.log");
    }

    private boolean executeLmdown(File licenseFile) {
        // Step 0).
        try {
            // isFile can throw a SecurityException, which the catch turns into a plain failure.
            if ((licenseFile == null) || !licenseFile.isFile()) {
                return false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }

        // Step 1).
        File logFile = this.getLogFile();

        // Step 2).
        Flex flex = new Flex("lmdown", "-c", Flex.quoteArgument(licenseFile.getName()), ">", Flex.quoteArgument(logFile.getName()));
        // The command built above becomes, for example, lmdown -c 'a.lic' > 'lmdown.log' inside
        // the server directory; the lmdown binary comes from the local flex folder without
        // overwrite.
        flex.addUploadingFile("lmdown");
        // The license is uploaded with overwrite so an edited local copy replaces the server copy.
        flex.addUploadingFile(licenseFile, true);

        // Step 3).
        SSHResult sshResult = null;
        // A failed execution is only printed, so the log download still runs next; success
        // requires a result with exit code 0.
        try {
            sshResult = flex.execute(false);
        } catch (SSHException exception) {
            exception.printStackTrace();
            sshResult = null;
        }

        // Step 4).
        flex.downloadFile(logFile);

        // Step 5).
        return ((sshResult != null) && (sshResult.getExitCode() == 0));
    }
}
