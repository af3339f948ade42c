/*
 * Maps a Redirects object to and from XML with root "redirections", holding redirection and host
 * credential elements. After loading, a failed version check clears the data, and each loaded
 * redirect is then passed to the RepositoriesManager for initialization.
 */
package de.evbenia.persistence.process;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.persistence.entities.Redirect;
import de.evbenia.persistence.entities.Redirects;

public class RedirectsMemento extends XMLMemento {

	/**
	 * May be null, in which case loaded redirects are not initialized.
	 */
	private final RepositoriesManager mgr;
	
	public RedirectsMemento(RepositoriesManager mgr) {
		this.mgr = mgr;
	}

	protected NodeDefinition init() {
		NodeDefinition rootNode = new NodeDefinition("redirections", Redirects.class);
		rootNode.addAttribute("version");
		
		NodeDefinition redirNode = rootNode.addNode("redirection", "list");
		redirNode.addAttribute("name");
		redirNode.addAttribute("url", "urlStr");
		// The auth attribute maps to a nested path through each redirect's host.
		redirNode.addAttribute("auth", "host.auth.encrypted");
		redirNode.addAttribute("permanent");
		
		NodeDefinition authNode = rootNode.addNode("host", "auths");
		authNode.addAttribute("url", "authority");
		authNode.addAttribute("realm");
		authNode.addAttribute("auth", "encrypted");
		
		return rootNode;
	}

	protected void afterLoad(Tag rootTag, Object root) {
		if (!((Redirects)root).checkVersion()) {
			((Redirects)root).clear();
		}
		
		// Runs after the version check, so initialization sees the data as left by that check.
		if (mgr != null) {
			for (Redirect redirect : ((Redirects)root).getRedirects()) {
				mgr.initRedirect(redirect);
			}
		}
	}

}
