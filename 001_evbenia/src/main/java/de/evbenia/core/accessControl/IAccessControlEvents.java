package de.evbenia.core.accessControl;

import de.evbenia.core.notification.EventType;

/**
 * Events of the access control.
 */
public interface IAccessControlEvents {

	/** Sent when the login mode of the repository changes. */
	public static final EventType LOGIN_MODE_CHANGED = new EventType();
}
