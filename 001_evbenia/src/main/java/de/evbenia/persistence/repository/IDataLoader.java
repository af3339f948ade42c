package de.evbenia.persistence.repository;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Every persistent data source/file read/write by a single
 * {@link RepositoryPersistor} instance, is represented by means of a
 * {@link IDataLoader} instance.
 *
 */
public interface IDataLoader {

    /**
     * Notification event type indicating that the loading process just started.
     */
    public static final EventType LOADING_STARTED = new EventType();

    /**
     * Notification event type indicating that the loading process for all data
     * sources has finished.
     */
    public static final EventType ALL_DATA_LOADED = new EventType();

    /**
     * Notification event type indicating that all views have been loaded.
     */
    public static final EventType ALL_VIEWS_LOADED = new EventType();

    /**
     * Once this loader instance has been registered within the specified
     * {@link RepositoryPersistor}, it can used it to register the
     * services of this loader.
     *
     * @param persistor
     *            The {@link RepositoryPersistor} handling this loader.
     */
    void setRepositoryPersistor(RepositoryPersistor persistor);

    /**
     * Defines an order of loading for the data sources.
     *
     * @return The priority level of this loader.
     */
    double getPriorityLevel();

    /**
     * Read persistent data from the related file, resource, or data
     * base, etc.
     *
     * @throws IOException
     *             A respective problem occurs.
     */
    void loadData() throws IOException;

    /**
     * Finalize the loading process, once the data of the other loaders has
     * been read.
     *
     * @throws CompositeProblemException
     *             - initialization failed.
     */
    void initializeData() throws CompositeProblemException;

    /**
     * Notifies the loader to release/dispose all locally held persisted data e.g. caches
     * within data models.
     */
    void dispose();

    /**
     * @return Localized information about the type of this loader.
     */
    II18nMsg getLoadDescription();

    /**
     * The descriptive name of the task executed to complete data initialization.
     * @return A task description.
     */
    II18nMsg getInitDescription();

    /**
     * Reads a change record entry of the given record type from the stream.
     *
     * @param recordType The type of the entry.
     * @param is Stream pointing to the beginning of a change entry.
     * @return The generated change object - or null if the responsible change
     *         record has not been available (anymore).
     * @throws IOException
     *             A data read problem occurred.
     * @throws ApplyChangeRecordException
     *             A severe problem occurred applying the value
     *             read to a stored object or its related model.
     */
    IChangeItem readChangeRecordEntry(byte recordType, DataInputStream is) throws IOException, ApplyChangeRecordException;

    /**
     * Called once the reading of the change record entries has finished, so that the
     * loader can perform state cleanUp.
     */
    void finalizeChangeRecordReading();

    /**
     * Applies the given change item.
     *
     * @param change Change object to consider.
     * @param imageDate Last modification time of the change record file that holds the change.
     * @throws de.evbenia.persistence.changeRecords.ApplyChangeRecordException
     *             An internal error occurred by applying the new object.
     */
    boolean applyChangeItem(IChangeItem change, long imageDate) throws ApplyChangeRecordException;
}
