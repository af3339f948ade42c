package de.evbenia.core.xml;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes how an XML element maps to an object: its attributes map to (possibly dotted) field
 * paths, its child elements to fields holding a list, a map, a simple value or another object.
 */
public class NodeDefinition {

	private static final int OBJECT = 0, LIST = 1, MAP = 2, TEXT = 3;

	private static final List<Class<?>> SIMPLE = List.of(String.class, Integer.class, Long.class, Double.class, Boolean.class);

	final String tag;

	private final Class<?> clazz;

	/** Attribute name to field path, in declaration order. */
	private final Map<String, String> attributes = new LinkedHashMap<>();

	private final List<NodeDefinition> nodes = new ArrayList<>();

	/** The field of the parent object this node maps to (null for the root). */
	private Field field;

	private int kind = OBJECT;

	public NodeDefinition(String tag, Class<?> clazz) {
		this.tag = tag;
		this.clazz = clazz;
	}

	/** Maps the attribute name to the field of the same name. */
	public void addAttribute(String name) {
		addAttribute(name, name);
	}

	/**
	 * Maps the attribute name to the field path, e.g. "host.auth.encrypted": on reading, missing
	 * objects on the path are created; on writing, a null on the path leaves the attribute out.
	 */
	public void addAttribute(String name, String fieldPath) {
		attributes.put(name, fieldPath);
	}

	/**
	 * Maps child elements named tag to the field and returns their definition. A List field gets one
	 * element per item, a Map field one per entry (the key in the first attribute declared on the
	 * returned definition, the other attributes in the value map), a String, number or boolean field
	 * the element's text, any other field one element for its object.
	 */
	public NodeDefinition addNode(String tag, String field) {
		Field f;
		try {
			f = field(clazz, field);
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(e);
		}
		Class<?> type = f.getType();
		int kind = OBJECT;
		if (List.class.isAssignableFrom(type)) {
			type = typeArgument(f, 0);
			kind = LIST;
		} else if (Map.class.isAssignableFrom(type)) {
			type = typeArgument(f, 1);
			kind = MAP;
		} else if (type.isPrimitive() || SIMPLE.contains(type)) {
			kind = TEXT;
		}
		NodeDefinition node = new NodeDefinition(tag, type);
		node.field = f;
		node.kind = kind;
		nodes.add(node);
		return node;
	}

	/**
	 * Creates the root object with the no-arg constructor of clazz, which may be private.
	 */
	protected Object createRootInstance(Class<?> clazz) throws InstantiationException, IllegalAccessException {
		try {
			return newInstance(clazz);
		} catch (NoSuchMethodException | InvocationTargetException e) {
			throw (InstantiationException) new InstantiationException(e.toString()).initCause(e);
		}
	}

	/** Creates the root object and fills it from tag. */
	Object read(Tag tag) throws ReflectiveOperationException {
		Object root = createRootInstance(clazz);
		fill(root, tag);
		return root;
	}

	@SuppressWarnings("unchecked")
	private void fill(Object obj, Tag tag) throws ReflectiveOperationException {
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			String value = tag.attributes.get(a.getKey());
			if (value != null) {
				setPath(obj, a.getValue(), value);
			}
		}
		for (NodeDefinition node : nodes) {
			for (Tag child : tag.children) {
				if (!child.name.equals(node.tag)) {
					continue;
				}
				switch (node.kind) {
				case LIST -> {
					Object item = newInstance(node.clazz);
					node.fill(item, child);
					((List<Object>) node.collection(obj)).add(item);
				}
				case MAP -> {
					String key = node.attributes.keySet().iterator().next();
					Map<String, String> values = (Map<String, String>) newInstance(node.clazz);
					child.attributes.forEach((k, v) -> {
						if (!k.equals(key)) {
							values.put(k, v);
						}
					});
					((Map<String, Object>) node.collection(obj)).put(child.attributes.get(key), values);
				}
				case TEXT -> node.field.set(obj, convert(child.text, node.clazz));
				default -> {
					Object value = newInstance(node.clazz);
					node.fill(value, child);
					node.field.set(obj, value);
				}
				}
			}
		}
	}

	/** Returns the list or map held by this node's field in obj, creating it when null. */
	private Object collection(Object obj) throws ReflectiveOperationException {
		Object c = field.get(obj);
		if (c == null) {
			Class<?> type = field.getType();
			c = !type.isInterface() ? newInstance(type) : kind == LIST ? new ArrayList<>() : new LinkedHashMap<>();
			field.set(obj, c);
		}
		return c;
	}

	/** Appends the element for obj, indented by indent, to sb. */
	void write(StringBuilder sb, Object obj, String indent) throws ReflectiveOperationException {
		sb.append(indent).append('<').append(tag);
		for (Map.Entry<String, String> a : attributes.entrySet()) {
			attribute(sb, a.getKey(), getPath(obj, a.getValue()));
		}
		StringBuilder body = new StringBuilder();
		String in = indent + "\t";
		for (NodeDefinition node : nodes) {
			Object value = Modifier.isTransient(node.field.getModifiers()) ? null : node.field.get(obj);
			if (value == null) {
				continue;
			}
			switch (node.kind) {
			case LIST -> {
				for (Object item : (List<?>) value) {
					if (item != null) {
						node.write(body, item, in);
					}
				}
			}
			case MAP -> {
				String key = node.attributes.keySet().iterator().next();
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					body.append(in).append('<').append(node.tag);
					attribute(body, key, e.getKey());
					if (e.getValue() != null) {
						for (Map.Entry<?, ?> a : ((Map<?, ?>) e.getValue()).entrySet()) {
							attribute(body, String.valueOf(a.getKey()), a.getValue());
						}
					}
					body.append("/>\n");
				}
			}
			case TEXT -> body.append(in).append('<').append(node.tag).append('>').append(escape(value.toString()))
					.append("</").append(node.tag).append(">\n");
			default -> node.write(body, value, in);
			}
		}
		if (body.length() == 0) {
			sb.append("/>\n");
		} else {
			sb.append(">\n").append(body).append(indent).append("</").append(tag).append(">\n");
		}
	}

	private static void attribute(StringBuilder sb, String name, Object value) {
		if (value != null) {
			sb.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
		}
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '&' -> sb.append("&amp;");
			case '<' -> sb.append("&lt;");
			case '>' -> sb.append("&gt;");
			case '"' -> sb.append("&quot;");
			default -> {
				if (c < ' ') {
					sb.append("&#").append((int) c).append(';');
				} else {
					sb.append(c);
				}
			}
			}
		}
		return sb.toString();
	}

	/** Returns the value at the dotted path, null when a transient field or a null lies on it. */
	private static Object getPath(Object obj, String path) throws ReflectiveOperationException {
		for (String name : path.split("\\.")) {
			if (obj == null) {
				return null;
			}
			Field f = field(obj.getClass(), name);
			obj = Modifier.isTransient(f.getModifiers()) ? null : f.get(obj);
		}
		return obj;
	}

	/** Sets the field at the dotted path, creating missing objects on the way. */
	private static void setPath(Object obj, String path, String value) throws ReflectiveOperationException {
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length - 1; i++) {
			Field f = field(obj.getClass(), names[i]);
			Object next = f.get(obj);
			if (next == null) {
				f.set(obj, next = newInstance(f.getType()));
			}
			obj = next;
		}
		Field f = field(obj.getClass(), names[names.length - 1]);
		f.set(obj, convert(value, f.getType()));
	}

	private static Object convert(String s, Class<?> type) {
		if (type == String.class) {
			return s;
		}
		s = s.trim();
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(s);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(s);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(s);
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(s);
		}
		throw new IllegalArgumentException("Unsupported value type " + type.getName());
	}

	/** Finds the field on the class or its superclasses and makes it accessible. */
	private static Field field(Class<?> clazz, String name) throws NoSuchFieldException {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(clazz.getName() + "." + name);
	}

	private static Class<?> typeArgument(Field f, int index) {
		Type t = ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[index];
		return (Class<?>) (t instanceof ParameterizedType p ? p.getRawType() : t);
	}

	private static Object newInstance(Class<?> clazz)
			throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Constructor<?> c = clazz.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}
}
