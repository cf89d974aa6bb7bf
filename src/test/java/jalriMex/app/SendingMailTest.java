/*
 * Tests the licence-request mail flow behind the mail button, driving one window opened once for
 * the whole class. Field values and the default locale are shared across tests, so each test types
 * both host fields itself and the locale is reset to English after every test. Missing or invalid
 * host data must raise an Error dialog; valid data must show a guidance dialog whose Mail button
 * leads to a manual-sending dialog with the request text.
 */
package jalriMex.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5: the licence request mail from the Host tab's mail button. */
class SendingMailTest {
	@BeforeAll
	static void open() throws Exception {
		FxWindow.open();
	}

	@AfterEach
	void resetLocale() {
		// Keeps the Japanese-locale test from changing the texts that later tests expect in
		// English.
		Locale.setDefault(Locale.ENGLISH);
	}

	@Test
	void missingHostIdShowsError() throws Exception {
		// Three rejected cases in turn: empty Host ID, Host ID "ERROR", and empty host name with a
		// valid ID.
		FxWindow.type("hostNameField", "node01");
		FxWindow.type("hostIdField", "");
		expectError();
		FxWindow.type("hostIdField", "ERROR");
		expectError();
		FxWindow.type("hostNameField", "");
		FxWindow.type("hostIdField", "ABC123");
		expectError();
	}

	@Test
	void guidanceThenManualSendingDialog() throws Exception {
		String content = mail("License Registration Guidance", "CANNOT SEND MAIL !!");
		assertTrue(content.contains("Advance/NanoLabo License Request"), content);
		assertTrue(content.contains("- Host name          : node01"), content);
		assertTrue(content.contains("- Host ID            : ABC123"), content);
	}

	@Test
	void japaneseLocaleShowsJapaneseTexts() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		String content = mail("License Registration Guidance", "メールが送信できませんでした !!");
		assertTrue(content.contains("Advance/NanoLaboのライセンス発行依頼"), content);
		// Japanese labels are padded with ideographic spaces (U+3000) and use a full-width colon.
		assertTrue(content.contains("ホスト名\u3000\u3000\u3000\u3000\u3000\u3000：\u3000node01"), content);
		assertTrue(content.contains("ABC123"), content);
	}

	private static void expectError() throws Exception {
		FxWindow.fire("mailButton");
		DialogPane pane = FxWindow.dialog("Error");
		assertEquals("You have to set Host Name and get Host ID.", pane.getHeaderText());
		// Closes the error dialog so the next case can fire the mail button again.
		FxWindow.press(pane, ButtonType.OK);
	}

	/** Presses Mail in the guidance dialog and returns the text of the manual-sending dialog. */
	private static String mail(String guidanceTitle, String manualTitle) throws Exception {
		FxWindow.type("hostNameField", "node01");
		FxWindow.type("hostIdField", "ABC123");
		FxWindow.fire("mailButton");
		DialogPane guidance = FxWindow.dialog(guidanceTitle);
		String guidanceText = text(guidance);
		assertTrue(guidanceText.contains("Your Host Name is \"node01\"."), guidanceText);
		assertTrue(guidanceText.contains("Your Host ID is \"ABC123\"."), guidanceText);
		// orElseThrow fails the test if the guidance dialog has no button labelled Mail.
		ButtonType mail = guidance.getButtonTypes().stream().filter(type -> "Mail".equals(type.getText()))
				.findFirst().orElseThrow();
		FxWindow.press(guidance, mail);
		DialogPane manual = FxWindow.dialog(manualTitle);
		String content = text(manual);
		// Closes the manual dialog before returning so no dialog stays open for the next test.
		FxWindow.press(manual, ButtonType.CLOSE);
		return content;
	}

	private static String text(DialogPane pane) throws Exception {
		// Assumes the dialog content is a BorderPane with a TextArea in its centre; any other
		// layout throws ClassCastException.
		return FxWindow.call(() -> ((TextArea) ((BorderPane) pane.getContent()).getCenter()).getText());
	}
}
