package de.evbenia.persistence.entities;

import de.evbenia.persistence.entities.http.Auth;

import java.util.ArrayList;
import java.util.List;

/**
 * The known repositories with the credentials of their hosts and the proxy.
 */
public class Locations {

	/** the current format version */
	public static final int VERSION = 1;

	public List<Repository> repositories = new ArrayList<>();
	public List<Auth> auths = new ArrayList<>();
	public Auth proxy;
	public int version = VERSION;

	public boolean checkVersion() {
		return version == VERSION;
	}

	public void clear() {
		repositories.clear();
		auths.clear();
		proxy = null;
	}

	public void addRepository(Repository repository) {
		repositories.add(repository);
	}

	public void removeRepository(Repository repository) {
		repositories.remove(repository);
	}

	public void setRepositories(List<Repository> repositories) {
		this.repositories = repositories;
	}

	/**
	 * @param copy true for a copy of the list, false for the list itself
	 */
	public List<Repository> getRepositories(boolean copy) {
		return copy ? new ArrayList<>(repositories) : repositories;
	}
}
