/*
 * Packages a shell command together with the files it needs and runs it on the server reached
 * through the SSHServer singleton. Files are queued locally, then execute uploads each one in
 * order into the server directory, marks it executable, joins the non-empty command parts with
 * spaces, and runs the result through flexRun.sh from inside that directory. downloadFile later
 * copies a file from the same directory to a local path. Callers must queue uploads before
 * execute; downloads only make sense afterwards. Without an SSHServer instance every operation
 * quietly does nothing and returns null or false.
 */
package jalriMex.app.flex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jalriMex.com.env.Environments;
import jalriMex.com.ssh.SSHException;
import jalriMex.com.ssh.SSHResult;
import jalriMex.com.ssh.SSHServer;
import jalriMex.com.ssh.transport.Transportable;
import jalriMex.com.ssh.transport.TransportableFile;

public final class Flex {
    //////////////////////////////////// static ////////////////////////////////////
    private static final String DIRECTORY = ".jalriMex/";


    //////////////////////////////////// private ////////////////////////////////////
    private String[]                  command;

    /**
     * Upload queue in insertion order; duplicates are not removed, so a file added twice is
     * uploaded twice.
     */
    private List <Transportable>      uploadingFiles;


    //////////////////////////////////// constructor ////////////////////////////////////
    public Flex(String... command) {
        // Only an absent or zero-length array is rejected; null or empty parts inside it are
        // skipped when the command is joined.
        if ((command == null) || (command.length < 1)) {
            throw new IllegalArgumentException("command is empty.");
        }

        // members.
        this.command = command;
        // The array reference is kept as given, so later changes by the caller show up in execute.
        this.uploadingFiles = new ArrayList <Transportable> ();

        // uploading files.
        this.addUploadingFile("flexRun.sh");
        this.addUploadingFile("libflex.so");
    }


    //////////////////////////////////// uploading files ////////////////////////////////////
    public void addUploadingFile(String uploadingFile) {
        if ((uploadingFile == null) || uploadingFile.isEmpty()) {
            return;
        }

        // The relative path resolves against the JVM's working directory; helper files are never
        // overwritten on the server.
        this.addUploadingFile(
                new File("flex/" + uploadingFile),
                false);
    }

    public void addUploadingFile(File uploadingFile, boolean overwrite) {
        if (uploadingFile == null) {
            return;
        }

        this.addUploadingFile(
                new TransportableFile(uploadingFile, DIRECTORY, overwrite));
    }

    private void addUploadingFile(Transportable uploadingFile) {
        if (uploadingFile != null) {
            this.uploadingFiles.add(uploadingFile);
        }
    }


    //////////////////////////////////// downloading file ////////////////////////////////////
    public boolean downloadFile(String downloadingFile) {
        if ((downloadingFile == null) || downloadingFile.isEmpty()) {
            return false;
        }

        // A bare name is resolved under the local home path.
        return this.downloadFile(new File(
                Environments.getHomePath(),
                downloadingFile));
    }

    public boolean downloadFile(File downloadingFile) {
        if (downloadingFile == null) {
            return false;
        }

        try {
            // Removing the local copy first means a failed download leaves no old file behind; a
            // false return when the file is absent is ignored.
            downloadingFile.delete();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return this.downloadFile(
                new TransportableFile(downloadingFile, DIRECTORY, false));
    }

    private boolean downloadFile(Transportable downloadingFile) {
        SSHServer sshServer = SSHServer.getInstance();
        if (sshServer == null) {
            return false;
        }

        try {
            return sshServer.downloadFile(downloadingFile);
        } catch (SSHException exception) {
            exception.printStackTrace();
            return false;
        }
    }


    //////////////////////////////////// execute ////////////////////////////////////
    public void executeAsync(long sleepTime) {
        // Step 1).
        Thread thread = new Thread(() -> {
            // Runs in short mode without stdout; failures are only printed because no caller can
            // receive them.
            try {
                this.execute(false, false);
            } catch (SSHException exception) {
                exception.printStackTrace();
            }
        });
        thread.start();

        // Step 2).
        try {
            // The calling thread then blocks for sleepTime milliseconds; the worker is never
            // joined, so returning does not mean the command finished.
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public SSHResult execute(boolean withStdout) throws SSHException {
        // The public entry point always uses long mode.
        return this.execute(true, withStdout);
    }

    private SSHResult execute(boolean longMode, boolean withStdout) throws SSHException {
        SSHServer sshServer = SSHServer.getInstance();
        if (sshServer == null) {
            return null;
        }

        // Step 0).
        for (Transportable uploadingFile: this.uploadingFiles) {
            // The first failed upload aborts the run with null; files uploaded before it stay on
            // the server.
            if (!sshServer.uploadFile(uploadingFile)) {
                return null;
            }

            // The chmod result is not checked; the name is quoted in case it holds spaces or
            // quotes.
            sshServer.executeCommand("chmod +x " + DIRECTORY + quoteArgument(uploadingFile.getFileNameOnServer()));
        }

        // Step 1).
        String totCommand = null;

        for (String subCommand: this.command) {
            // Skips null and empty parts, so {"lmstat", "", "-c"} joins to "lmstat -c".
            if ((subCommand == null) || subCommand.isEmpty()) {
                continue;
            }

            if (totCommand == null) {
                totCommand = subCommand;
            } else {
                totCommand += " " + subCommand;
            }
        }

        totCommand = (totCommand == null) ? null : totCommand.trim();
        // When every part was empty there is nothing to run, so the result is null.
        if ((totCommand == null) || totCommand.isEmpty()) {
            return null;
        }

        // Step 2).
        totCommand = "cd " + DIRECTORY + "; ./flexRun.sh " + totCommand;

        // The final line looks like cd .jalriMex/; ./flexRun.sh lmstat -c 'a.lic' > 'lmstat.log',
        // so relative names and redirects act inside the server directory.
        if (longMode) {
            return sshServer.executeLongCommand(totCommand, withStdout);
        } else {
            return sshServer.executeCommand(totCommand, withStdout);
        }
    }


    public static String quoteArgument(String argument) {
        // Wraps the argument in single quotes and turns each inner quote into '"'"', so it's
        // becomes 'it'"'"'s' and reaches the shell verbatim; a null argument throws
        // NullPointerException.
        return "'" + argument.replace("'", "'\"'\"'") + "'";
    }


    //////////////////////////////////// flexlmrc ////////////////////////////////////
    public void createFlexlmrc() {
        SSHServer sshServer = SSHServer.getInstance();
        if (sshServer == null) {
            return;
        }

        try {
            // Replaces the whole remote ~/.flexlmrc with one line; ${HOME} is expanded by the
            // remote shell, not locally.
            sshServer.executeCommand(
                    "echo ADVANCED_LICENSE_FILE=${HOME}/" + DIRECTORY + " > ~/.flexlmrc");
        } catch (SSHException exception) {
            exception.printStackTrace();
        }
    }
}
