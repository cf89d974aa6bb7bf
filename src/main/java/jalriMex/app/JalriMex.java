package jalriMex.app;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import jalriMex.com.ssh.SSHServer;

/**
 * Starts the program: loads JalriMex.fxml into the window and stops the SSH server on exit.
 */
public final class JalriMex extends Application {
	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) throws IOException {
		FXMLLoader loader = new FXMLLoader(JalriMex.class.getResource("JalriMex.fxml"));
		Parent root = loader.load();
		JalriMexController controller = loader.getController();
		controller.stage = stage;
		stage.setTitle("jalriMex");
		stage.setScene(new Scene(root));
		stage.show();
	}

	/** RealSSHServer's session-closing thread keeps the JVM alive until the server is stopped. */
	@Override
	public void stop() {
		SSHServer.getInstance().stop();
	}
}
