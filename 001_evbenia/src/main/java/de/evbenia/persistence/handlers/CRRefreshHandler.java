package de.evbenia.persistence.handlers;

import de.evbenia.core.commands.CommandHandler;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.logging.Logger;
import de.evbenia.persistence.changeRecords.ChangeRecordPersistor;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.I18NKeys;

/**
 * Handles the refresh command: loads the change records of the other sessions now.
 */
public class CRRefreshHandler extends CommandHandler {

	/** The refresh command, named in contribution.xml. */
	public static final CommandType REFRESH = new CommandType();

	private final ChangeRecordPersistor cPers;

	public CRRefreshHandler(ChangeRecordPersistor cPers) {
		super(REFRESH, cPers);
		this.cPers = cPers;
	}

	/**
	 * Also owned by the persistor holding the change record persistor.
	 */
	@Override
	public boolean isOwnedBy(Object object) {
		return super.isOwnedBy(object) || object instanceof RepositoryPersistor && ((RepositoryPersistor) object).cPers == cPers;
	}

	@Override
	public void execute(String params) {
		try {
			cPers.waitForUpdateChangeRecords();
		} catch (Exception e) {
			Logger.showError(this, I18NKeys.crTempProblem, e);
		}
	}
}
