package de.evbenia.example.notes;

import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.core.commands.CommandHandler;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.environment.ComponentIds;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * An example data component: a list of notes, kept as table "Notes" of the repository file, with a change
 * item per new note. The key "note TEXT" adds a note, "note" alone prints the notes.
 */
public class NotesComponent implements IApplicationComponent, IDataLoader, IDataSaver {

	/** The note command, named in contribution.xml. */
	public static final CommandType NOTE = new CommandType();

	private static final String TABLE = "Notes";

	private static final II18nMsg DESCRIPTION = new I18NWrapper("Notes");

	private RepositoryPersistor pers;

	private final List<String> notes = new ArrayList<String>();

	/** The notes that are not saved yet. */
	private final List<NoteItem> newNotes = new ArrayList<NoteItem>();

	private boolean finalDirty;

	private final CountDownLatch initialized = new CountDownLatch(1);

	@Override
	public String getId() {
		return "Notes";
	}

	@Override
	public double getPriorityLevel() {
		return 10.0;
	}

	@Override
	public void initialize(Environment env) {
		RepositoryPersistor persistor = (RepositoryPersistor) env.getComponent(ComponentIds.PERSISTOR);
		persistor.registerDataLoader(this);
		persistor.registerDataSaver(this);
		CommandDistributor.addHandler(new CommandHandler(NOTE, this) {
			@Override
			public void execute(String params) {
				try {
					// the command acts on the loaded notes
					initialized.await();
				} catch (InterruptedException e) {
					return;
				}
				if (params != null) {
					addNote(params);
				} else {
					printNotes();
				}
			}
		});
	}

	@Override
	public void start() {
		// loading is started by the persistor
	}

	@Override
	public void dispose() {
		CommandDistributor.removeHandler(this);
	}

	@Override
	public void setRepositoryPersistor(RepositoryPersistor persistor) {
		pers = persistor;
	}

	private synchronized void addNote(String text) {
		notes.add(text);
		newNotes.add(new NoteItem(text));
		writeTable();
		finalDirty = true;
	}

	private synchronized void printNotes() {
		System.out.println(notes.size() + " notes");
		for (String note : notes) {
			System.out.println("- " + note);
		}
	}

	/** Puts the notes into the repository file's table, so that every save of the file holds them. */
	private void writeTable() {
		pers.setTableData(TABLE, StringUtil.toByteArray(String.join("\n", notes)));
	}

	@Override
	public synchronized void loadData() throws IOException {
		InputStream in = pers.getTableData(TABLE);
		if (in != null) {
			for (String note : FileUtil.read(in).split("\n")) {
				if (!note.isEmpty()) {
					notes.add(note);
				}
			}
		}
	}

	@Override
	public void initializeData() {
		initialized.countDown();
		// sent as the views component of the program would
		Notifier.notify(ALL_VIEWS_LOADED);
	}

	@Override
	public II18nMsg getLoadDescription() {
		return DESCRIPTION;
	}

	@Override
	public II18nMsg getInitDescription() {
		return DESCRIPTION;
	}

	@Override
	public II18nMsg getDescription() {
		return DESCRIPTION;
	}

	@Override
	public IChangeItem readChangeRecordEntry(byte recordType, DataInputStream is) throws IOException {
		return recordType == NoteItem.TYPE ? new NoteItem(is.readUTF()) : null;
	}

	@Override
	public void finalizeChangeRecordReading() {
		// nothing to clean up
	}

	/**
	 * Adds the note of another session.
	 */
	@Override
	public synchronized boolean applyChangeItem(IChangeItem change, long imageDate) {
		if (!(change instanceof NoteItem)) {
			return false;
		}
		notes.add(((NoteItem) change).text);
		writeTable();
		finalDirty = true;
		return true;
	}

	@Override
	public synchronized boolean isDirty() {
		return !newNotes.isEmpty();
	}

	@Override
	public synchronized List<? extends IChangeItem> getChangeItems() {
		return new ArrayList<NoteItem>(newNotes);
	}

	@Override
	public boolean writeChangeItem(IChangeItem change, DataOutputStream stream) throws IOException {
		if (!(change instanceof NoteItem)) {
			return false;
		}
		stream.writeUTF(((NoteItem) change).text);
		return true;
	}

	@Override
	public synchronized void commitChanges(ChangeRecord record) {
		newNotes.removeAll(record.getEntries());
	}

	@Override
	public synchronized boolean isFinalDirty() {
		return finalDirty;
	}

	@Override
	public synchronized void resetFinalDirty() {
		finalDirty = false;
	}
}
