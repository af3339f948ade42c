package de.evbenia.persistence.entities;

/**
 * A known repository: its file at a host, or a redirect to one.
 */
public class Repository {

	public String displayName = "";
	public String urlStr;
	public String fileName;
	public Host host;
	/** while set, file name and host are taken from the redirect */
	public Redirect redirect;
	public boolean imported;

	public String getFileName() {
		return redirect != null ? redirect.fileName : fileName;
	}

	/**
	 * @return the folder of the repository file
	 */
	public Resource getRootDir() {
		return new Resource(redirect != null ? redirect.host : host, "");
	}

	public boolean hasUrl() {
		return (redirect != null ? redirect.host : host) != null;
	}

	/**
	 * @return true once after the tested state of the host's credentials changed
	 */
	public boolean updateAfterHostChange() {
		if (host != null && host.changed) {
			host.changed = false;
			return true;
		}
		return false;
	}
}
