package de.evbenia.core.license;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

/**
 * Ends the application: with a message to show, or, without one, to restart it.
 */
public class RestartException extends Exception {

	/** True when there is no message to show, i.e. the application is to restart. */
	public final boolean restart;

	private final II18nMsg msg;

	public RestartException(II18nMsg msg) {
		this(msg, null);
	}

	public RestartException(II18nMsg msg, Throwable cause) {
		super(msg != null ? I18NMessages.getText(msg) : "restart", cause);
		this.msg = msg;
		this.restart = msg == null;
	}

	public II18nMsg getI18nMessage() {
		return msg;
	}
}
