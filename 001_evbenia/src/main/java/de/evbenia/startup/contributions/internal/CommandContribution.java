package de.evbenia.startup.contributions.internal;

/**
 * Contains a definition of a command that should be added to the system via the life cycle manager.
 */
public class CommandContribution {

	/**
	 * id of the command
	 */
	public String id;
	
	/**
	 * execution type of the command
	 */
	public String type;
	
	/**
	 * public constructor
	 */
	public CommandContribution() {
	}
	
}
