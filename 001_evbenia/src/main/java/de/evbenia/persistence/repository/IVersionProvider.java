package de.evbenia.persistence.repository;

import de.evbenia.startup.NoSuccessfulInitException;

/**
 * Every main save and load process provided by {@link RepositoryPersistor}
 * should indicate its version. This interface provides a
 * unique number indicating the main version of the save and load process
 * realised by the respective interface implementor.
 *
 */
public interface IVersionProvider {

    /**
     * Version 1 of the file format.
     */
    public final static byte VERSION_1 = 1;

    /**
     * Can be used to check whether a passed version number (for example read from the repository file) corresponds to the version the implementor requires or may work on.
     *
     * @param version The version to check.
     * @throws NoSuccessfulInitException the version is not known to the application
     */
    public void checkVersion(int version) throws NoSuccessfulInitException;

    /**
     * @return The unique file format version number.
     */
    public int getVersion();
}
