package de.evbenia.persistence.entities;

/**
 * A named redirection of repositories ("redirect:name") to a repository file at another host.
 */
public class Redirect {

	public String name;
	public String urlStr;
	public String fileName;
	public Host host;
	/** a permanent redirect replaces the host of the repository */
	public boolean permanent;
}
