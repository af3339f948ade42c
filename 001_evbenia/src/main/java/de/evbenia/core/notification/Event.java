package de.evbenia.core.notification;

/**
 * An event sent through the {@link Notifier}. Listeners may replace {@link #data} and clear {@link #doit}.
 */
public class Event {

	/** The payload; a listener may replace it to answer the sender. */
	public Object data;

	/** Cleared by a listener to veto what the sender is about to do. */
	public boolean doit = true;

}
