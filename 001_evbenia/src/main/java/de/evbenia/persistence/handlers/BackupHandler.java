package de.evbenia.persistence.handlers;

import de.evbenia.core.commands.CommandHandler;
import de.evbenia.core.commands.CommandType;
import de.evbenia.environment.ComponentIds;
import de.evbenia.environment.Environment;
import de.evbenia.persistence.process.BackupManager;
import de.evbenia.persistence.repository.RepositoryPersistor;

/**
 * Handles the backup command: writes an export backup of the repository.
 */
public class BackupHandler extends CommandHandler {

	/** The backup command, named in contribution.xml. */
	public static final CommandType BACKUP = new CommandType();

	private final Environment env;

	public BackupHandler(RepositoryPersistor persistor, Environment env) {
		super(BACKUP, persistor);
		this.env = env;
	}

	@Override
	public void execute(String params) {
		((BackupManager) env.getComponent(ComponentIds.BACKUP_MGR)).saveBackup(false);
	}
}
