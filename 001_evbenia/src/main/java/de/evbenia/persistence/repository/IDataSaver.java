package de.evbenia.persistence.repository;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Every object read by the {@link RepositoryPersistor} has a corresponding
 * {@link IDataSaver} instance. While running, change records may arise and have
 * to be put to file. Each modified object is reflected by a {@link IChangeItem}
 * instance, this interface is intended to identify these.
 *
 */
public interface IDataSaver {

    /**
     * Notification event type indicating that all changed data has been written successfully.
     */
    public static final EventType ALL_DATA_SAVED = new EventType();

    /**
     * Once this saver has been registered within the specified
     * {@link RepositoryPersistor}, it can use this instance to register the
     * services of this saver.
     *
     * @param persistor The {@link RepositoryPersistor} handling this saver.
     */
    void setRepositoryPersistor(RepositoryPersistor persistor);

    /**
     * @return Define an order of writing for the data sources.
     */
    double getPriorityLevel();

    /**
     * @return Localized information about the type of this saver.
     */
    II18nMsg getDescription();

    /**
     * @return True, if the internal data model is "dirty" - has been modified.
     */
    boolean isDirty();

    /**
     * @return A current list of change records considering the internal data model.
     * @throws IOException Not possible to create change records.
     */
    List<? extends IChangeItem> getChangeItems() throws IOException;
    
    /**
     * Writes the record entry {@link IChangeItem} into the specified stream.
     * 
     * @param change Entry of the holder.
     * @param stream Output stream to store the entry.
     * @throws IOException A problem occurs writing the entry.
     */
    boolean writeChangeItem(IChangeItem change, DataOutputStream stream) throws IOException;

    /**
     * Commits the changes to the specified change record.
     * 
     * @param record The change record.
     */
    void commitChanges(ChangeRecord record);
    
    /**
     * A second dirty flag, separate from isDirty. Once set, it stays set until resetFinalDirty is
     * called, so it can still report changes after commitChanges has run. Implementations have to
     * keep the two flags apart: clearing this one as a side effect of committing or writing change
     * items would hide the pending state from anyone who checks it later.
     */
    boolean isFinalDirty();

    /**
     * Resets the flag returned by {@link #isFinalDirty}.
     */
    void resetFinalDirty();
}
