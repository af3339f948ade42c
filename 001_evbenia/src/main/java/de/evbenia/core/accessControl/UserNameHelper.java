package de.evbenia.core.accessControl;

/**
 * Gives the name of the user of this session.
 */
public class UserNameHelper {

	/**
	 * @return the system user name
	 */
	public static String getUserName() {
		return System.getProperty("user.name");
	}
}
