package de.evbenia.core.logging;

/**
 * A message that is rendered in the current language by {@link I18NMessages#getText(II18nMsg)}.
 */
public interface II18nMsg {

	/**
	 * @return the key of the message in the messages*.properties files
	 */
	public String getKey();
}
