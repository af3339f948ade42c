package de.evbenia.core.logging;

/**
 * A message key with arguments, filled into the text's {0}, {1}, ... placeholders.
 */
public class I18NMessage implements II18nMsg {

	public final II18nMsg key;

	public final Object[] args;

	public I18NMessage(II18nMsg key, Object... args) {
		this.key = key;
		this.args = args;
	}

	@Override
	public String getKey() {
		return key.getKey();
	}
}
