package de.evbenia.core.license;

import de.evbenia.core.logging.II18nMsg;

/**
 * The licence problems. The status codes of the licence server are the ordinals, 0 meaning none. A warning
 * (the 75 % and 90 % limits) means that the user may go on and is to be told again later.
 */
public enum LicenseErrors implements II18nMsg {

	NONE(false),
	INVALID_KEY(false),
	OUTDATED(false),
	OUTDATED_90_SIZE(true),
	OUTDATED_75_SIZE(true),
	INVALID_DATE(false),
	WRONG_SIGNATURE(false),
	WRONG_VERSION(false),
	WRONG_LOCATION(false),
	REPOSITORY_SIZE(false),
	REPOSITORY_90_SIZE(true),
	REPOSITORY_75_SIZE(true),
	NUMBER_OF_REPOSITORIES(false),
	HTTP_ENABLED(false),
	READ_LOCAL(false),
	READ_REMOTE(false),
	READ_CORPORATE(false),
	NO_CONNECTION(false),
	CANCELED(false),
	CONTINUE_WITH_EXPRESS(false);

	public final boolean warning;

	LicenseErrors(boolean warning) {
		this.warning = warning;
	}

	@Override
	public String getKey() {
		return "LicenseErrors." + name() + ".Msg";
	}
}
