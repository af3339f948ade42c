package de.evbenia.persistence.process.soap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An operation call or reply of a SOAP service: the operation (<code>function</code>) in a namespace,
 * holding the element <code>name</code> with named text values (kept in insertion order).
 */
public class SoapElement {

	final String namespace;
	final String name;
	final Map<String, String> values = new LinkedHashMap<String, String>();

	/**
	 * The operation to call.
	 */
	public String function;

	public SoapElement(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 * @return the value of <code>key</code>, null when absent
	 */
	public String getValue(String key) {
		return values.get(key);
	}
}
