/*
 * Wires the parent's lmstat button so that a click runs lmstat against the chosen license file on
 * the server and shows the resulting log. The handler runs on the JavaFX thread: it validates the
 * license file through the inherited checkLicenseFile, disables the button, clears the output
 * area, then hands the remote work to a new background thread. That thread runs lmstat through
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

public final class StatusTabController extends TabController {
    //////////////////////////////////// constructor ////////////////////////////////////
    protected StatusTabController(JalriMexController parent) {
        super(parent);
    }


    //////////////////////////////////// initialize ////////////////////////////////////
    @Override
    protected void initialize() {
        //////////////////// lmstatButton ////////////////////
        this.setupLmstatButton();
    }


    //////////////////// lmstatButton ////////////////////
    private void setupLmstatButton() {
        if (this.parent.lmstatButton == null) {
            return;
        }

        String text = this.parent.lmstatButton.getText();
        // Trims the label and appends two spaces, so " Status " becomes "Status  "; a null label
        // becomes an empty string.
        text = (text == null) ? "" : text.trim() + "  ";
        this.parent.lmstatButton.setText(text);
        this.parent.lmstatButton.getStyleClass().add("operation-button");
        this.parent.lmstatButton.setGraphic(SVGLibrary.getGraphic(SVGLibrary.SVGData.START, 20.0, null, "operation-button"));
        this.parent.lmstatButton.setOnAction((ActionEvent e) -> {
            // Step 0).
            File licenseFile = this.checkLicenseFile();
            // With no usable license file the click does nothing and the button stays enabled.
            if (licenseFile == null) {
                return;
            }

            // Step 1).
            if (this.parent.lmstatButton != null) {
                // Disabling here blocks a second concurrent run; only the runLater block below
                // turns it back on, and it does so whether lmstat succeeded or not.
                this.parent.lmstatButton.setDisable(true);
            }
            if (this.parent.lmstatArea != null) {
                this.parent.lmstatArea.setText("");
            }

            // Step 2).
            Thread thread = new Thread(() -> {
                // The SSH upload, execution and download all block, so they run on this thread to
                // keep the UI responsive.
                boolean result = this.executeLmstat(licenseFile);
                // The log is read even when execution failed, so whatever the server wrote, or
                // whatever download left, is still shown.
                String content = this.getContentOfFile(this.getLogFile());

                // Controls may only be changed on the JavaFX application thread, hence the
                // hand-off.
                Platform.runLater(() -> {
                    if (this.parent.lmstatButton != null) {
                        this.parent.lmstatButton.setDisable(false);
                    }

                    if (this.parent.lmstatArea != null) {
                        this.parent.lmstatArea.setText(content);
                        this.parent.lmstatArea.requestFocus();
                        // A null style clears the inline style after a success; a failure paints
                        // the area red.
                        this.parent.lmstatArea.setStyle((result) ? null : "-fx-base: red");
                    }
                });
            });
            thread.start();
        });
    }

    private File getLogFile() {
        // Local log location under the home path; its bare name is also the redirect target on the
        // server, so the download below fetches the same file.
        return new File(Environments.getHomePath(), "lmstat.log");
    }

    private boolean executeLmstat(File licenseFile) {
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
        Flex flex = new Flex("lmstat", "-c", Flex.quoteArgument(licenseFile.getName()), ">", Flex.quoteArgument(logFile.getName()));
        // The command built above becomes, for example, lmstat -c 'a.lic' > 'lmstat.log' and runs
        // inside the server directory; the lmstat binary comes from the local flex folder and is
        // not overwritten if already present.
        flex.addUploadingFile("lmstat");
        // The license is uploaded with overwrite so an edited local copy replaces the server copy.
        flex.addUploadingFile(licenseFile, true);

        // Step 3).
        SSHResult sshResult = null;
        // A failed execution is only printed, so the log download still runs next; the result
        // counts as success only with an exit code of 0.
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
