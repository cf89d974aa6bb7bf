package jalriMex.com.env;

import java.util.Locale;

/**
 * Facts about the local machine and user.
 */
public final class Environments {
	private Environments() {
	}

	/** The local user's home directory. */
	public static String getHomePath() {
		return System.getProperty("user.home");
	}

	/** Whether the default locale's language is Japanese. */
	public static boolean isJapanese() {
		return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}
}
