package de.evbenia.core.services;

/**
 * A service contributed in a contribution.xml and started by the ContributionManager: mandatory services
 * directly, the others as background tasks.
 */
public interface IApplicationService {

	public void start() throws Exception;

	public void stop();

	public boolean isMandatory();
}
