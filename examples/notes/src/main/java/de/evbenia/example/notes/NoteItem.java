package de.evbenia.example.notes;

import de.evbenia.persistence.changeRecords.IChangeItem;

/**
 * The change item of a new note.
 */
public class NoteItem implements IChangeItem {

	/** The type of the item in the change records. */
	static final byte TYPE = 1;

	final String text;

	NoteItem(String text) {
		this.text = text;
	}

	@Override
	public byte getType() {
		return TYPE;
	}

	@Override
	public int getCheckSum() {
		return text.hashCode();
	}

	@Override
	public String toString() {
		return "new note: " + text;
	}
}
