package de.evbenia.startup.contributions;

import de.evbenia.runtime.bundle.Bundle;

/**
 * The data holder for additional components.
 */
public class ComponentContribution {

	/** The clazz of the contributor. */
	public String clazz;
		
	/** The (optional) bundle from which we load this contribution. */
	public transient Bundle bundle;

}
