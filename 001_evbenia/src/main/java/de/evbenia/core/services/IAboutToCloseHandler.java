package de.evbenia.core.services;

/**
 * Told that the application is about to close, e.g. to save data or preferences.
 */
public interface IAboutToCloseHandler {

	/**
	 * @throws DontCloseException if the application must not close now
	 */
	public void aboutToClose();
}
