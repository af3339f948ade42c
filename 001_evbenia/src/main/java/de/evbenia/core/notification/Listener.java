package de.evbenia.core.notification;

/**
 * Receives the notifications of one {@link EventType}. Listeners with a lower priority number run first.
 */
public abstract class Listener {

	/** The object the listener belongs to; {@link Notifier#removeListener(Object)} removes by it. */
	public final Object owner;

	public final EventType type;

	public final int priority;

	public Listener(Object owner, EventType type) {
		this(owner, type, 5);
	}

	public Listener(Object owner, EventType type, int priority) {
		this.owner = owner;
		this.type = type;
		this.priority = priority;
	}

	public abstract void handleEvent(Notifier.Notification event);
}
