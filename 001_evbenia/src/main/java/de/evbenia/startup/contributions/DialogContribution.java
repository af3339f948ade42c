package de.evbenia.startup.contributions;

import de.evbenia.runtime.bundle.Bundle;

/**
 * A dialog declared in a contribution file. The merge sets bundle, and a later dialog with the
 * same id replaces it.
 */
public class DialogContribution {
	
	/**
	 * the identifier of the dialog (used by the rest of the application to refer to this one)
	 */
	public String id;
	
	/**
	 * The path of the class containing the dialog implementation
	 */
	public String clazz;
	
	/**
	 * set by loader (the bundle containing the dialog)
	 */
	public transient Bundle bundle;
	

}
