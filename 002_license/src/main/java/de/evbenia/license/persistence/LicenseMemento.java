package de.evbenia.license.persistence;

import de.evbenia.core.xml.NodeDefinition;
import de.evbenia.core.xml.Tag;
import de.evbenia.core.xml.XMLMemento;
import de.evbenia.license.License;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Reads and writes the licence file: root element <code>license</code>, one child element per persistent
 * field of {@link License}.
 */
public class LicenseMemento extends XMLMemento {

	private static final String[] FIELDS = { "customerName", "productid", "productName", "activatedString",
			"productDescription", "location", "repositorySize", "numberOfRepositories", "isUpdateable",
			"hasCustomImage", "remoteStorageAccess", "importable", "usableDays", "installableCount", "signature",
			"orderKey", "orderKey1", "hardwareKey", "status", "remember" };

	private static LicenseMemento singleton;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized LicenseMemento getDefault() {
		if (singleton == null) {
			singleton = new LicenseMemento();
		}
		return singleton;
	}

	@Override
	protected NodeDefinition init() {
		NodeDefinition root = new NodeDefinition("license", License.class);
		for (String field : FIELDS) {
			root.addNode(field, field);
		}
		return root;
	}

	@Override
	protected void afterLoad(Tag rootTag, Object root) {
		((License) root).adaptStringsAfterLoad();
	}

	/**
	 * Writes the licence after turning its derived values back into the persistent strings.
	 */
	@Override
	public void saveState(Object root, OutputStream out) throws IOException {
		((License) root).adaptStringsForSave();
		super.saveState(root, out);
	}
}
