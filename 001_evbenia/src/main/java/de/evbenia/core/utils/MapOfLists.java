package de.evbenia.core.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A map holding a list of values for each key.
 */
public class MapOfLists<K, V> extends HashMap<K, List<V>> {

	/**
	 * @return the list of the key, created when there is none
	 */
	public List<V> getList(K key) {
		return computeIfAbsent(key, k -> new ArrayList<V>());
	}

	/**
	 * @return the list of the key, or null when there is none
	 */
	public List<V> getElements(K key) {
		return get(key);
	}
}
