package jalriMex.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Opens the program's window through its start class, once a test JVM, with user.home in a
 * folder of its own, and works its controls as a user would.
 */
final class FxWindow {
	static final Path HOME;
	static {
		try {
			HOME = Files.createTempDirectory("jalriMex-home");
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("user.home", HOME.toString());
	}

	static Stage stage;

	private FxWindow() {
	}

	/** Writes ~/.jalriMex, the settings that the window shows when it opens. */
	static void writeSettings(String json) throws IOException {
		Files.writeString(HOME.resolve(".jalriMex"), json, StandardCharsets.UTF_8);
	}

	static String readSettings() throws IOException {
		return Files.readString(HOME.resolve(".jalriMex"), StandardCharsets.UTF_8);
	}

	static void open() throws Exception {
		Platform.startup(() -> {
		});
		stage = call(() -> {
			Stage window = new Stage();
			new JalriMex().start(window);
			return window;
		});
	}

	/** Runs on the FX thread and returns its result. */
	static <T> T call(Callable<T> callable) throws Exception {
		FutureTask<T> task = new FutureTask<>(callable);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T lookup(String id) throws Exception {
		return (T) call(() -> stage.getScene().lookup("#" + id));
	}

	static void type(String id, String text) throws Exception {
		TextInputControl field = lookup(id);
		call(() -> {
			field.setText(text);
			return null;
		});
	}

	static String text(String id) throws Exception {
		TextInputControl field = lookup(id);
		return call(field::getText);
	}

	static String style(String id) throws Exception {
		Node node = lookup(id);
		return call(node::getStyle);
	}

	/** Presses the button, or Enter in a field; a dialog it opens is left open. */
	static void fire(String id) throws Exception {
		Node node = lookup(id);
		Platform.runLater(() -> {
			if (node instanceof ButtonBase) ((ButtonBase) node).fire();
			else node.fireEvent(new ActionEvent());
		});
	}

	static void waitFor(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!call(condition::getAsBoolean)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/** Waits for a dialog with the given title and returns its pane. */
	static DialogPane dialog(String title) throws Exception {
		DialogPane[] pane = new DialogPane[1];
		waitFor(() -> {
			for (Window window : Window.getWindows()) {
				if (window instanceof Stage && window.isShowing() && title.equals(((Stage) window).getTitle())
						&& window.getScene().getRoot() instanceof DialogPane)
					pane[0] = (DialogPane) window.getScene().getRoot();
			}
			return pane[0] != null;
		}, 20000);
		return pane[0];
	}

	/** Presses a button of the dialog and waits until the dialog has closed. */
	static void press(DialogPane pane, ButtonType buttonType) throws Exception {
		Window window = call(() -> pane.getScene().getWindow());
		Platform.runLater(() -> ((Button) pane.lookupButton(buttonType)).fire());
		waitFor(() -> !window.isShowing(), 5000);
	}
}
