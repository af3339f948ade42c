package de.evbenia.core.notification;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sends events to the registered listeners, synchronously on the caller's thread.
 */
public class Notifier {

	/**
	 * The event as the listeners receive it.
	 */
	public static class Notification extends Event {

		public final EventType type;

		Notification(EventType type, Object data) {
			this.type = type;
			this.data = data;
		}
	}

	private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	public static synchronized void addListener(Listener listener) {
		// kept sorted by priority; equal priorities keep the order of registration
		int i = 0;
		while (i < listeners.size() && listeners.get(i).priority <= listener.priority) {
			i++;
		}
		listeners.add(i, listener);
	}

	/**
	 * Removes the listeners of the given owner, or, for an {@link EventType}, all listeners of that type.
	 */
	public static synchronized void removeListener(Object ownerOrType) {
		listeners.removeIf(l -> l.owner == ownerOrType || l.type == ownerOrType);
	}

	public static boolean hasListeners(EventType type) {
		for (Listener l : listeners) {
			if (l.type == type) {
				return true;
			}
		}
		return false;
	}

	public static Event notify(EventType type) {
		return notify(type, null);
	}

	/**
	 * @return the event after every listener of the type has handled it
	 */
	public static Event notify(EventType type, Object data) {
		Notification event = new Notification(type, data);
		// iterates a snapshot, so listeners may add or remove listeners meanwhile
		for (Listener l : listeners) {
			if (l.type == type) {
				l.handleEvent(event);
			}
		}
		return event;
	}
}
