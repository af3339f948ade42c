package de.evbenia.startup.contributions.internal;

import de.evbenia.runtime.bundle.Bundle;

/**
 * Contains a definition of a service that should exist in the system and will be added by the life cycle manager.
 */
public class ServiceContribution {

	/**
	 * bundle that contains the class that should be created
	 */
	public transient Bundle bundle;
	
	/**
	 * name of the class
	 */
	public String clazz;

	
	/**
	 * public constructor
	 */
	public ServiceContribution() {
	}


}
