package de.evbenia.core.undo;

import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;

/**
 * Keeps the dirty state of the undo list and whether saving is allowed.
 */
public class UndoService {

	/**
	 * Asked when the undo list changes; a listener clears doit when there is unsaved data.
	 */
	public static final EventType ASK_NOT_DIRTY_STATE = new EventType();

	private static UndoService singleton;

	/** Set when nothing may be saved anymore in this session. */
	public volatile boolean dontSave;

	/** True while there is unsaved data. */
	public boolean dirty;

	public static synchronized UndoService getDefault() {
		if (singleton == null) {
			singleton = new UndoService();
		}
		return singleton;
	}

	/**
	 * Asks {@link #ASK_NOT_DIRTY_STATE} and keeps the answer as the dirty state.
	 */
	public void undoListChanged(boolean changed) {
		dirty = !Notifier.notify(ASK_NOT_DIRTY_STATE).doit;
	}
}
