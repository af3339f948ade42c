package de.evbenia.core.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed XML element: its name, its attributes in document order, its child elements and its text.
 */
public class Tag {

	/** The element name. */
	public final String name;

	/** The attributes, name to value, in document order. */
	public final Map<String, String> attributes = new LinkedHashMap<>();

	/** The child elements in document order. */
	public final List<Tag> children = new ArrayList<>();

	/** The character content of this element (without the text of its children), "" when it has none. */
	public String text = "";

	public Tag(String name) {
		this.name = name;
	}
}
