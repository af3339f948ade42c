package de.evbenia.core.logging;

/**
 * A plain text that is shown as it is, without a lookup.
 */
public class I18NWrapper implements II18nMsg {

	public final String text;

	public I18NWrapper(String text) {
		this.text = text;
	}

	@Override
	public String getKey() {
		return text;
	}
}
