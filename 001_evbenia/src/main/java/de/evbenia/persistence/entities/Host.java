package de.evbenia.persistence.entities;

import de.evbenia.persistence.entities.http.Auth;

import java.net.URL;

/**
 * A folder (URL ending in "/") with the credentials and proxy used to access it.
 */
public class Host {

	public URL url;
	public Auth auth;
	public Auth proxy;

	/** set when the tested state of auth changed; read and reset by {@link Repository#updateAfterHostChange()} */
	public transient boolean changed;

	public URL getUrl() {
		return url;
	}

	public void addAuth(Auth auth) {
		this.auth = auth;
	}

	public void addProxy(Auth proxy) {
		this.proxy = proxy;
	}
}
