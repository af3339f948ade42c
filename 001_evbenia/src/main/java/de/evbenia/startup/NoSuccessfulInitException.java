package de.evbenia.startup;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

/**
 * The repository cannot be opened.
 */
public class NoSuccessfulInitException extends Exception {

	/** True if the message is to be shown to the user. */
	public final boolean showMessage;

	private final II18nMsg msg;

	public NoSuccessfulInitException(II18nMsg msg, boolean showMessage) {
		super(I18NMessages.getText(msg));
		this.msg = msg;
		this.showMessage = showMessage;
	}

	public II18nMsg getI18nMessage() {
		return msg;
	}
}
