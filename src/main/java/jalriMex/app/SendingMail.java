/*
 * Shows a license-request guidance dialog listing the host name, host ID and machine type, and on
 * the Mail button opens the desktop mail client with a prefilled mailto URI. The dialog is built
 * once in the constructor and reused by showAndMail, which blocks until the user answers. Subject
 * and body come from English or Japanese builders chosen by Environments.isJapanese(). The same
 * builders feed both the URI and an error dialog, which shows the identical text for manual
 * sending whenever the client cannot be opened.
 */
package jalriMex.app;

import java.awt.Desktop;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

import jalriMex.com.env.Environments;

public final class SendingMail {
	/** テキストエリサイズ */
	private static final double		TEXTAREA_WIDTH				= 380;
	private static final double		TEXTAREA_HEIGHT				= 180;
	/**
	 * The error dialog's text area is larger because it holds the full subject and multi-line
	 * body, not three short lines.
	 */
	private static final double		TEXTAREA_WIDTH_ERROR		= 600;
	private static final double		TEXTAREA_HEIGHT_ERROR		= 450;
	/** 値が空の場合の表示文字列 */
	private static final String		EMPTY_TEXT					= "????????????";
	/** メールボタンタイプ */
	private static final ButtonType	BUTTON_TYPE_MAIL			= new ButtonType("Mail", ButtonBar.ButtonData.YES);

	/** ホスト名 */
	private String	hostName;
	/** ホスト情報 */
	private String	hostCode;

	/** アラート */
	private Alert	alert;
	/** ステージ */
	private Stage	stage;

	/**
	 * Null or empty host values and a null stage are rejected up front, so the placeholder
	 * branches in the dialog and body builders are not reached from this constructor.
	 */
	public SendingMail(String hostName, String hostCode, Stage stage) {
		if ((hostName == null) || hostName.isEmpty()) {
			throw new IllegalArgumentException("hostName is empty.");
		}
		if ((hostCode == null) || hostCode.isEmpty()) {
			throw new IllegalArgumentException("hostCode is empty.");
		}
		if (stage == null) {
			throw new IllegalArgumentException("stage is null.");
		}
		this.hostName = hostName;
		this.hostCode = hostCode;
		this.stage = stage;
		// アラート作成
		this.alert = createAlert();
	}

	/**
	 * アラートを作成
	 * 
	 * @return アラート
	 */
	private Alert createAlert() {
		// Owned by the constructor's stage, so the dialog opens over that window.
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.initOwner(stage);
		alert.setResizable(false);

		String title = "License Registration Guidance";
		alert.setTitle(title);
		alert.setHeaderText(title);

		DialogPane dialogPane = alert.getDialogPane();
		// Default buttons are replaced by exactly Mail and Close; showAndMail compares the result
		// to BUTTON_TYPE_MAIL by reference, so this same constant instance must be the one added
		// here.
		dialogPane.getButtonTypes().clear();
		dialogPane.getButtonTypes().addAll(BUTTON_TYPE_MAIL, ButtonType.CLOSE);

		// テキストエリア作成
		TextArea textArea = new TextArea();
		textArea.setEditable(false);
		// No wrapping and a monospace font keep each message on one line and make the hyphen rule
		// below match the longest line character for character.
		textArea.setWrapText(false);
		textArea.setPrefWidth(TEXTAREA_WIDTH);
		textArea.setPrefHeight(TEXTAREA_HEIGHT);
		textArea.setStyle("-fx-font-family: monospace");

		// 改行
		textArea.appendText(System.lineSeparator());

		// メッセージ作成
		String messageHostName = "Your Host Name is \"";
		if ((hostName == null) || hostName.isEmpty()) {
			messageHostName += EMPTY_TEXT;
		}
		else {
			messageHostName += hostName;
		}
		messageHostName += "\".";
		// The leading space indents every line; the hyphen rule also starts with one space, so its
		// count excludes it.
		textArea.appendText(" " + messageHostName);
		// 改行
		textArea.appendText(System.lineSeparator());

		String messageHostCode = "Your Host ID is \"";
		if ((hostCode == null) || hostCode.isEmpty()) {
			messageHostCode += EMPTY_TEXT;
		}
		else {
			messageHostCode += hostCode;
		}
		messageHostCode += "\".";
		textArea.appendText(" " + messageHostCode);
		// 改行
		textArea.appendText(System.lineSeparator());

		String messageMachine = "Your Machine Type is \"";
		// Machine type is a fixed literal, matching the fixed value written into both mail bodies.
		String machine = "Linux";
		if ((machine == null) || machine.isEmpty()) {
			messageMachine += EMPTY_TEXT;
		}
		else {
			messageMachine += machine;
		}
		messageMachine += "\".";
		textArea.appendText(" " + messageMachine);
		// 改行
		textArea.appendText(System.lineSeparator());
		// ハイフン
		textArea.appendText(" ");
		// The rule is as long as the longest of the three messages, e.g. host name "abc" gives 24
		// characters, host-name line and the machine line "Your Machine Type is \"Linux\"." gives
		// 29, so 29 hyphens are drawn.
		int lenMessage = Math.max(Math.max(messageHostName.length(), messageHostCode.length()),
				messageMachine.length());
		for (int i = 0; i < lenMessage; i++) {
			textArea.appendText("-");
		}
		// 改行
		textArea.appendText(System.lineSeparator());
		textArea.appendText(System.lineSeparator());

		// 送信先メールアドレス掲示
		textArea.appendText(" Please send this Host Name, Host ID and");
		textArea.appendText(System.lineSeparator());
		textArea.appendText(" Machine Type to <license@vendor.example>");
		textArea.appendText(System.lineSeparator());
		textArea.appendText(" to obtain your trial/paid license file.");
		textArea.appendText(System.lineSeparator());
		// The button label is read from the constant, so renaming the Mail button keeps this
		// instruction in step.
		textArea.appendText(" " + "Press \"" + BUTTON_TYPE_MAIL.getText()
				+ "\"" + " to open the default mail client.");

		// 表示内容設定
		dialogPane.setContent(new BorderPane(textArea));
		return alert;
	}

	/**
	 * アラートを作成(メール送信失敗)
	 * 
	 * @return アラート
	 */
	private Alert createMailingError() {
		// Error-type alert for the manual path: it repeats the subject and body that the mailto
		// URI would have carried.
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.initOwner(stage);
		alert.setResizable(false);

		if (Environments.isJapanese()) {
			// ジェネレート
			alert.setTitle("メールが送信できませんでした !!");
			alert.setHeaderText(
					"メールが送信できませんでした !!" + System.lineSeparator() + "お手数ですが、別途手作業にて "
							+ "<license@vendor.example> まで下記メールをご送信下さい。");
		}
		else {
			// ジェネレート
			alert.setTitle("CANNOT SEND MAIL !!");
			alert.setHeaderText("CANNOT SEND MAIL !!" + System.lineSeparator()
					+ "Please send the following mail to " + "<license@vendor.example> by yourself.");
		}

		DialogPane dialogPane = alert.getDialogPane();
		dialogPane.getButtonTypes().clear();
		// Only Close is offered and showAndMail ignores the result, so this dialog is purely
		// informational.
		dialogPane.getButtonTypes().addAll(ButtonType.CLOSE);

		// テキストエリア作成
		TextArea textArea = new TextArea();
		textArea.setEditable(false);
		textArea.setWrapText(false);
		textArea.setPrefWidth(TEXTAREA_WIDTH_ERROR);
		textArea.setPrefHeight(TEXTAREA_HEIGHT_ERROR);
		textArea.setStyle("-fx-font-family: monospace");

		// 件名作成
		String strSubject = null;
		// Uses the same language test and builders as getMailtoURI, so the shown text matches the
		// text the mail client would have received.
		if (Environments.isJapanese()) {
			// ジェネレート
			strSubject = getMailSubjectJp();
		}
		else {
			// ジェネレート
			strSubject = getMailSubjectEn();
		}
		textArea.appendText(System.lineSeparator());
		textArea.appendText("SUBJECT:" + System.lineSeparator());
		textArea.appendText(System.lineSeparator());
		textArea.appendText(strSubject + System.lineSeparator());

		// 本文作成
		String strBody = null;
		if (Environments.isJapanese()) {
			// ジェネレート
			strBody = getMailBodyJp(hostName, hostCode);
		}
		else {
			// ジェネレート
			strBody = getMailBodyEn(hostName, hostCode);
		}
		textArea.appendText(System.lineSeparator());
		textArea.appendText(System.lineSeparator());
		textArea.appendText("CONTENT:" + System.lineSeparator());
		textArea.appendText(System.lineSeparator());
		textArea.appendText(strBody + System.lineSeparator());

		// 表示内容設定
		dialogPane.setContent(new BorderPane(textArea));
		return alert;
	}

	/**
	 * アラート表示しメール送信
	 */
	public void showAndMail() {
		// ダイアログ表示
		if (alert == null) {
			return;
		}
		// Blocks until the dialog closes; an empty result means it closed without a chosen button.
		Optional<ButtonType> result = alert.showAndWait();
		if ((result == null) || !result.isPresent()) {
			return;
		}

		// クリックされたボタンにより処理
		ButtonType buttonType = result.get();
		// These returns come before the try block, so closing the dialog or pressing Close never
		// leads to the error dialog.
		if ((buttonType == null) || (buttonType != BUTTON_TYPE_MAIL)) {
			// メールボタン以外が押下された場合は処理を抜ける
			return;
		}

		// メール送信
		boolean mailed = false;
		// Every exit from this try, including the early returns when the desktop or its MAIL
		// action is unsupported, passes through the finally block with mailed still false, so the
		// manual-sending dialog is shown.
		try {
			// デスクトップを使用する環境下かチェック
			if (!Desktop.isDesktopSupported()) {
				// デスクトップが使用できない場合
				return;
			}

			// Desktopインスタンス取得
			Desktop desktop = Desktop.getDesktop();

			// mailがサポートされているかチェック
			if (!desktop.isSupported(Desktop.Action.MAIL)) {
				// メールアプリが使用できない場合
				return;
			}

			// メール送信を実施
			try {
				// MailtoURI作成
				URI uri = getMailtoURI(hostName, hostCode);
				// A null URI means encoding failed; mailed stays false and the finally block shows
				// the manual instructions.
				if (uri != null) {
					// メール送信
					desktop.mail(uri);
					// Set only after desktop.mail returns without throwing, so any failure in
					// building the URI or launching the client leaves it false.
					mailed = true;
				}
			} catch (Exception e) {
				// Exceptions are printed and swallowed here; the finally block turns them into the
				// error dialog instead of propagating them.
				e.printStackTrace();
			}
		} finally {
			// メールクライアントを起動できなかった場合は手動送信を案内
			if (!mailed) {
				Alert alertError = createMailingError();
				if (alertError != null) {
					alertError.showAndWait();
				}
			}
		}
	}

	/**
	 * MailtoURIを取得
	 * 
	 * @param hostName
	 *            ホスト名
	 * @param hostCode
	 *            ホスト情報
	 * @return MailtoURI
	 * @throws URISyntaxException
	 */
	private URI getMailtoURI(String hostName, String hostCode) throws URISyntaxException {
		// メインURL作成
		String strMain = "mailto:license@vendor.example";

		// 件名作成
		String strSubject = null;
		if (Environments.isJapanese()) {
			// ジェネレート
			strSubject = getMailSubjectJp();
		}
		else {
			// ジェネレート
			strSubject = getMailSubjectEn();
		}
		// 件名エンコード
		strSubject = encodeURL(strSubject);
		// encodeURL returns null only on UnsupportedEncodingException; a null or empty result
		// aborts URI creation.
		if ((strSubject == null) || strSubject.isEmpty()) {
			return null;
		}

		// 本文作成
		String strBody = null;
		if (Environments.isJapanese()) {
			// ジェネレート
			strBody = getMailBodyJp(hostName, hostCode);
		}
		else {
			// ジェネレート
			strBody = getMailBodyEn(hostName, hostCode);
		}
		// 本文エンコード
		strBody = encodeURL(strBody);
		if ((strBody == null) || strBody.isEmpty()) {
			return null;
		}

		// MailtoURI作成
		String strTotal = strMain + "?subject=" + strSubject + "&body="
				+ strBody;
		// Subject and body are already percent-encoded, so the URI is parsed as given; a malformed
		// result throws URISyntaxException, which showAndMail catches.
		return new URI(strTotal);
	}

	/**
	 * URLエンコード
	 * 
	 * @param url
	 *            URL文字列
	 * @return エンコードされたURL文字列
	 */
	private String encodeURL(String url) {
		try {
			// URLエンコード
			url = ((url == null) ? null : URLEncoder.encode(url, "UTF-8"));
			// 半角スペースを半角スペースのエンコード文字列に変換
			url = ((url == null) ? null : url.replaceAll("\\+", "%20"));
			return url;
		} catch (UnsupportedEncodingException e) {
			// Null signals failure to getMailtoURI, which then returns no URI.
			return null;
		}
	}

	/**
	 * 件名（英語）を取得
	 * 
	 * @return 件名（英語）
	 */
	private String getMailSubjectEn() {
		return "Advance/NanoLabo License Request";
	}

	/**
	 * 本文（英語）を取得
	 * 
	 * @param hostName
	 *            ホスト名
	 * @param hostCode
	 *            ホスト情報
	 * @return 本文（英語）
	 */
	private String getMailBodyEn(String hostName, String hostCode) {
		// Empty or null values become "ERROR" here, a different placeholder than the guidance
		// dialog's EMPTY_TEXT.
		if ((hostName == null) || hostName.isEmpty()) {
			hostName = "ERROR";
		}
		if ((hostCode == null) || hostCode.isEmpty()) {
			hostCode = "ERROR";
		}

		// System.lineSeparator() makes the body's line breaks platform-dependent, and they are
		// carried through encoding into the URI.
		String str = "To support center of Example Corp." + System.lineSeparator();
		str += System.lineSeparator();
		str += "Please write the following form, and send this mail." + System.lineSeparator();
		str += "We will provide the license file." + System.lineSeparator();
		str += System.lineSeparator();
		str += "--------------------------------------" + System.lineSeparator();
		str += "- Affiliation        : " + System.lineSeparator();
		str += "- Name               : " + System.lineSeparator();
		str += "- Telephone          : " + System.lineSeparator();
		str += "- E-mail             : " + System.lineSeparator();
		str += "- License start date : " + System.lineSeparator();
		str += "- License period     : " + System.lineSeparator();
		str += "- Number of licenses : " + System.lineSeparator();
		// The license type is left with both choices for the user to edit before sending.
		str += "- License type       : TRIAL / PAID" + System.lineSeparator();
		str += "- Host name          : " + hostName + System.lineSeparator();
		str += "- Host ID            : " + hostCode + System.lineSeparator();
		str += "- Machine type       : Linux" + System.lineSeparator();
		str += "--------------------------------------" + System.lineSeparator();
		str += System.lineSeparator();
		return str;
	}

	/**
	 * 件名（日本語）を取得
	 * 
	 * @return 件名（日本語）
	 */
	private String getMailSubjectJp() {
		return "Advance/NanoLaboのライセンス発行依頼";
	}

	/**
	 * 本文（日本語）を取得
	 * 
	 * @param hostName
	 *            ホスト名
	 * @param hostCode
	 *            ホスト情報
	 * @return 本文（日本語）
	 */
	private String getMailBodyJp(String hostName, String hostCode) {
		// Japanese counterpart of the English placeholder rule for empty or null values.
		if ((hostName == null) || hostName.isEmpty()) {
			hostName = "エラー";
		}
		if ((hostCode == null) || hostCode.isEmpty()) {
			hostCode = "エラー";
		}

		String str = "エグザンプル株式会社\u3000サポートセンター宛" + System.lineSeparator();
		str += System.lineSeparator();
		str += "お手数ですが、以下の[ ]欄を記入して本メールを送信して下さい。" + System.lineSeparator();
		str += "ご契約内容と照合し、原則5営業日以内にライセンスファイルを返信いたします。"
				+ System.lineSeparator();
		str += System.lineSeparator();
		str += "ーーーーーーーー ここから ーーーーーーーー" + System.lineSeparator();
		str += "法人名および部署名\u3000：\u3000[ご記入ください]" + System.lineSeparator();
		str += "担当者名\u3000\u3000\u3000\u3000\u3000\u3000：\u3000[ご記入ください]" + System.lineSeparator();
		str += "電話番号\u3000\u3000\u3000\u3000\u3000\u3000：\u3000[ご記入ください]" + System.lineSeparator();
		str += "メールアドレス\u3000\u3000\u3000：\u3000[ご記入ください]" + System.lineSeparator();
		str += "ライセンス開始日\u3000\u3000：\u3000[ご記入ください]" + System.lineSeparator();
		str += "ライセンス期間\u3000\u3000\u3000：\u3000[ご記入ください]" + System.lineSeparator();
		str += "ライセンス数\u3000\u3000\u3000\u3000：\u3000[ご記入ください]" + System.lineSeparator();
		// As in the English body, the license type is left as a choice for the user to edit.
		str += "ライセンス種別\u3000\u3000\u3000：\u3000[トライアル／有償]" + System.lineSeparator();
		str += "ホスト名\u3000\u3000\u3000\u3000\u3000\u3000：\u3000" + hostName + System.lineSeparator();
		str += "ホストＩＤ\u3000\u3000\u3000\u3000\u3000：\u3000" + hostCode + System.lineSeparator();
		str += "アーキテクチャ\u3000\u3000\u3000：\u3000Linux" + System.lineSeparator();
		str += "ーーーーーーーー ここまで ーーーーーーーー" + System.lineSeparator();
		str += System.lineSeparator();
		return str;
	}
}
