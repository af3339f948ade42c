package de.evbenia.core.logging;

import java.text.MessageFormat;
import java.util.Properties;

/**
 * The message tables of all languages and the current language.
 */
public class I18NMessages {

	public static final Properties messages_en = new Properties();

	public static final Properties messages_de = new Properties();

	public static final Properties messages_fr = new Properties();

	/** The current language code, e.g. "en". */
	public static String language = "en";

	public static void setLanguage(String language) {
		I18NMessages.language = language;
	}

	/**
	 * Renders a message in the current language, falling back to English, then to the key.
	 */
	public static String getText(II18nMsg msg) {
		if (msg == null) {
			return "";
		}
		if (msg instanceof I18NWrapper) {
			return ((I18NWrapper) msg).text;
		}
		String key = msg.getKey();
		Properties table = "de".equals(language) ? messages_de : "fr".equals(language) ? messages_fr : messages_en;
		String text = table.getProperty(key, messages_en.getProperty(key, key));
		if (msg instanceof I18NMessage) {
			text = MessageFormat.format(text, ((I18NMessage) msg).args);
		}
		return text;
	}
}
