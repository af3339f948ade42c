package de.evbenia.persistence.repository;

import de.evbenia.persistence.entities.Resource;

import java.io.IOException;
import java.util.List;

/**
 * This interface is used to register data sources with the {@link RepositoryPersistor}, these may be presented
 * as external files. {@link #getFilesToCopy} provides the files to be copied, {@link #getFilesToDelete} the files
 * to be deleted.
 *
 */
public interface IInterimFileContributor {

    /**
     * @return A list of files this contributor wants to be copied into user specific directory.
     */
    List<Resource> getFilesToCopy();

    /**
     * @return A list of files this contributor wants to be erased locally.
     */
    List<Resource> getFilesToDelete();

    /**
     * Saves the data of this contributor.
     *
     * @throws IOException A problem saving occurs.
     */
    public void saveData() throws IOException;
}
