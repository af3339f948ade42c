package de.evbenia.core.notification;

/**
 * Identifies a kind of event. Each instance is a type of its own; listeners are registered for it at the
 * {@link Notifier}.
 */
public class EventType {
}
