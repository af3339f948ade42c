package de.evbenia.core.license;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

/**
 * A licence problem.
 */
public class LicenseException extends Exception {

	private final LicenseErrors error;

	public LicenseException(LicenseErrors error) {
		this(error, null);
	}

	public LicenseException(LicenseErrors error, Exception cause) {
		super(I18NMessages.getText(error), cause);
		this.error = error;
	}

	public boolean isError(LicenseErrors error) {
		return this.error == error;
	}

	/**
	 * @return true for a warning: the user may go on
	 */
	public boolean shallTryAgain() {
		return error.warning;
	}

	public II18nMsg getI18nMessage() {
		return error;
	}
}
