package de.evbenia.startup.contributions;

import de.evbenia.runtime.bundle.Bundle;

/**
 * A view declared in a contribution file. The merge sets bundle, and a later view with the same id
 * replaces it.
 */
public class ViewContribution {
	
	/**
	 * the identifier of the view (used by the rest of the application to refer to this one)
	 */
	public String id;
	
	/**
	 * The path of the class containing the view implementation
	 */
	public String clazz;
	
	/**
	 * set by loader (the bundle containing the view)
	 */
	public transient Bundle bundle;
	

}
