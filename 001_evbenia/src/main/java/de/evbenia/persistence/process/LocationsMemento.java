/*
 * Maps a Locations object to and from XML with root "repositories" and child elements for
 * repositories, host credentials and one proxy. Before writing, marshal gathers each repository's
 * host credentials and proxy into the Locations object's own auths list and proxy field, so they
 * appear as separate elements. After loading, a failed version check clears the loaded data.
 */
package de.evbenia.persistence.process;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.persistence.entities.Locations;
import de.evbenia.persistence.entities.Repository;
import de.evbenia.persistence.entities.http.Auth;

public class LocationsMemento extends XMLMemento {

	/**
	 * Where two names are given, the first is the XML attribute and the second the field it maps
	 * to, such as url and urlStr; the second argument of addNode names the collection field.
	 */
	protected NodeDefinition init() {
		NodeDefinition rootNode = new NodeDefinition("repositories", Locations.class);
		rootNode.addAttribute("version");
		
		NodeDefinition repositoryNode = rootNode.addNode("repository", "repositories");
		repositoryNode.addAttribute("name", "displayName");
		repositoryNode.addAttribute("url", "urlStr");
		repositoryNode.addAttribute("imported");
		
		NodeDefinition authNode = rootNode.addNode("host", "auths");
		authNode.addAttribute("url", "authority");
		authNode.addAttribute("realm");
		authNode.addAttribute("auth", "encrypted");
		authNode.addAttribute("tested");
		authNode.addAttribute("proxy", "hasProxy");
		
		NodeDefinition proxyNode = rootNode.addNode("proxy", "proxy");
		proxyNode.addAttribute("url", "authority");
		proxyNode.addAttribute("auth", "encrypted");
		
		return rootNode;
	}

	@Override
	public String marshal(Object element) {
		Locations locations = (Locations) element;
		
		// marshal changes the passed Locations before delegating to the inherited marshal.
		for (Repository repository : locations.repositories) {
			if (repository.host != null && repository.host.auth != null) {
				boolean eq = false;
				for (Auth auth : locations.auths) {
					// Credentials are matched by authority; for two repositories on the same host,
					// only the first adds its auth and reaches the proxy step, and the second is
					// skipped by the continue below.
					if (StringUtil.equal(auth.getAuthority(), repository.host.auth.getAuthority())) {
						eq = true;
						break;
					}
				}
				if (!eq) {
					locations.auths.add(repository.host.auth);
				} else {
					continue;
				}
			}
			if (repository.host != null && repository.host.proxy != null) {
				// Only one proxy field exists, so the last processed repository with a proxy sets
				// it, and its auth is flagged so the hasProxy attribute is written.
				locations.proxy = repository.host.proxy;
				if (repository.host.auth != null) {
					repository.host.auth.hasProxy = true;
				}
			}
		}
		
		return super.marshal(element);
	}

	protected void afterLoad(Tag rootTag, Object root) {
		if (!((Locations)root).checkVersion()) {
			((Locations)root).clear();
		}
	}
}
