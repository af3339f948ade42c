package de.evbenia.core.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Maps an object tree to XML and back, as described by the NodeDefinition tree that a subclass
 * returns from init().
 */
public abstract class XMLMemento {

	private NodeDefinition definition;

	/**
	 * Returns the definition of the root element; called once, on first use.
	 */
	protected abstract NodeDefinition init();

	/**
	 * Called after every successful load with the parsed root element and the created root object.
	 */
	protected abstract void afterLoad(Tag rootTag, Object root);

	private synchronized NodeDefinition definition() {
		if (definition == null) {
			definition = init();
		}
		return definition;
	}

	/**
	 * Reads the XML from the stream, which is closed afterwards. Returns the root object, or null when
	 * the root element is not the one of the definition. Unreadable XML throws an IOException.
	 */
	public Object loadAndInstantiate(InputStream in) throws IOException {
		try (in) {
			return load(new InputSource(in));
		}
	}

	/**
	 * As loadAndInstantiate(InputStream), reading from a Reader, which is closed afterwards.
	 */
	public Object loadAndInstantiate(Reader in) throws IOException {
		try (in) {
			return load(new InputSource(in));
		}
	}

	private Object load(InputSource source) throws IOException {
		Tag tag = parse(source);
		NodeDefinition def = definition();
		if (!def.tag.equals(tag.name)) {
			return null;
		}
		Object root;
		try {
			root = def.read(tag);
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IOException("Cannot map element <" + tag.name + ">: " + e, e);
		}
		afterLoad(tag, root);
		return root;
	}

	private static Tag parse(InputSource source) throws IOException {
		Deque<Tag> tags = new ArrayDeque<>();
		Deque<StringBuilder> texts = new ArrayDeque<>();
		Tag[] root = new Tag[1];
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				Tag tag = new Tag(qName);
				for (int i = 0; i < atts.getLength(); i++) {
					tag.attributes.put(atts.getQName(i), atts.getValue(i));
				}
				if (tags.isEmpty()) {
					root[0] = tag;
				} else {
					tags.peek().children.add(tag);
				}
				tags.push(tag);
				texts.push(new StringBuilder());
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				texts.peek().append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				tags.pop().text = texts.pop().toString();
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(e);
		}
		return root[0];
	}

	/**
	 * Returns the XML text (with header) of the object tree below root.
	 */
	public String marshal(Object root) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		try {
			definition().write(sb, root, "");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	/**
	 * Writes marshal(root) as UTF-8 to out and closes it.
	 */
	public void saveState(Object root, OutputStream out) throws IOException {
		try (out) {
			out.write(marshal(root).getBytes(StandardCharsets.UTF_8));
		}
	}
}
