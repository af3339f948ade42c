package de.evbenia.persistence.entities;

import de.evbenia.persistence.entities.http.Auth;

import java.util.ArrayList;
import java.util.List;

/**
 * The redirections with the credentials of their hosts.
 */
public class Redirects {

	/** the current format version */
	public static final int VERSION = 1;

	public List<Redirect> list = new ArrayList<>();
	public List<Auth> auths = new ArrayList<>();
	public int version = VERSION;

	public boolean checkVersion() {
		return version == VERSION;
	}

	public void clear() {
		list.clear();
		auths.clear();
	}

	public List<Redirect> getRedirects() {
		return list;
	}

	/**
	 * @return the redirect with the given name, or null
	 */
	public Redirect get(String name) {
		for (Redirect redirect : list) {
			if (name.equals(redirect.name)) {
				return redirect;
			}
		}
		return null;
	}
}
