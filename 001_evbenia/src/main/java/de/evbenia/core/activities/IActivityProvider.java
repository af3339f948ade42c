package de.evbenia.core.activities;

/**
 * Marker for the classes that contribute menu entries and icons; loaded from a contribution's clazz.
 */
public interface IActivityProvider {
}
