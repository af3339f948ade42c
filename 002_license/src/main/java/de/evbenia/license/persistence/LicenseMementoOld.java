/*
 * Describes a "licence" XML root bound to License with an "orderkey1" child node tied to
 * "orderKey", served through one lazily created shared instance.
 */
package de.evbenia.license.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.license.License;

public class LicenseMementoOld extends XMLMemento {
	
	private static LicenseMementoOld	singleton;
	
	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized LicenseMementoOld getDefault() {
		if (singleton == null) {
			singleton = new LicenseMementoOld();
		}
		return singleton;
	}

	@Override
	protected NodeDefinition init() {
		NodeDefinition root = new NodeDefinition("licence", License.class);
		root.addNode("orderkey1", "orderKey");
		return root;
	}
	
	/**
	 * The cast relies on init declaring License as the root node's class.
	 */
	@Override
	protected void afterLoad(Tag rootTag, Object root) {
		((License) root).adaptStringsAfterLoad();
	}

}
