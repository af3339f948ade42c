package de.evbenia.persistence.process;

import de.evbenia.core.accessControl.UserNameHelper;
import de.evbenia.core.logging.Logger;
import de.evbenia.environment.ComponentIds;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.policies.RepositoryStructurePolicy;
import de.evbenia.persistence.repository.IMultiUserHandler;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.startup.SystemConfigManager;

import java.io.IOException;
import java.util.Date;

/**
 * Announces this session in the repository's online users folder by a session tag, and tells the persistor
 * whether other sessions work on the repository.
 */
public class SessionManager implements IApplicationComponent, IMultiUserHandler, IBackupSupporter {

	private RepositoryStructurePolicy policy;

	@Override
	public String getId() {
		return ComponentIds.SESSION_MGR;
	}

	@Override
	public double getPriorityLevel() {
		return 1.0;
	}

	@Override
	public void initialize(Environment env) {
		policy = env.policy;
		if (policy.userId == null || "".equals(policy.userId.trim())) {
			policy.userId = UserNameHelper.getUserName();
		}
		((RepositoryPersistor) env.getComponent(ComponentIds.PERSISTOR)).setMultiUserHandler(this);
	}

	@Override
	public void start() throws IOException {
		policy.getSessionTagResource(policy.userId).write(new Date().toString());
	}

	@Override
	public void dispose() {
		try {
			policy.getSessionTagResource(policy.userId).delete();
		} catch (IOException e) {
			Logger.logInternalError(this, "Cannot delete the session tag", e);
		}
	}

	@Override
	public void prepareForBackup() {
		// nothing to prepare: a session writes the repository file only while no other session is online
	}

	@Override
	public boolean isHandlingMultipleUsers() {
		return SystemConfigManager.getDefault().isMultiSession();
	}

	/**
	 * @return true if no other user's session tag exists
	 */
	@Override
	public boolean isSingleUser() {
		Resource own = policy.getSessionTagResource(policy.userId);
		try {
			for (Resource tag : policy.getOnlineUsersLocation().members()) {
				if (tag.getName().endsWith("." + RepositoryStructurePolicy.SESSION_TAG_EXTENSION) && !tag.equals(own)) {
					return false;
				}
			}
		} catch (IOException e) {
			Logger.logInternalError(this, "Cannot read the online users", e);
		}
		return true;
	}

	@Override
	public boolean isCurrentUserId(String userId) {
		return policy.userId.equals(userId);
	}
}
