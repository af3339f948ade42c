package de.evbenia.startup.contributions.internal;

/**
 * Contains a definition of a shortcut that should be added to the system via the life cycle manager.
 */
public class KeyContribution {

	/**
	 * id of a command that should be executed if the key is pressed
	 */
	public String commandId;
	
	/**
	 * representation of the key that should be used for shortcuts
	 */
	public String key;
	
	
	/**
	 * public constructor
	 */
	public KeyContribution() {
	}


}
