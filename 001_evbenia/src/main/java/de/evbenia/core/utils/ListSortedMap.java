package de.evbenia.core.utils;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in the order of insertion.
 */
public class ListSortedMap<K, V> extends LinkedHashMap<K, V> {
}
