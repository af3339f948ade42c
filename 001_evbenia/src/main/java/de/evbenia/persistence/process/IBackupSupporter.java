package de.evbenia.persistence.process;

/**
 * Implemented by objects that must be made ready before a backup.
 */
public interface IBackupSupporter {

	/**
	 * Prepare an object for backup.
	 * 
	 * The implementation should prepare the object to be saved securely
	 * on disk. This might intervene with the usual lifecycle and can normally
	 * not be reversed.
	 * 
	 */
	public void prepareForBackup();

}
