/*
 * Lists the localisation keys used for task titles and messages during start-up, persistence and
 * update. Each constant stores a dot-separated bundle key string, which getKey returns in place of
 * the constant's own identifier. StartUpManager, for example, uses startingUp and loadData as Task
 * titles, switches the message of the running task to checkLicense and checkForUpdates, and wraps
 * keys such as startupUnknownRepository in I18NMessage together with an argument.
 */
package de.evbenia.startup;

import de.evbenia.core.logging.II18nMsg;

/**
 * I18N message keys used during start-up, persistence and update.
 * 
 */
public enum I18NKeys implements II18nMsg {

    saveBackup("BackupManager.saveBackup.Task"),
    backupFileDesc("BackupManager.backup.FileDesc"),
    licenseProblemCover("StartUpManager.licenseProblemCover.Msg"),
    startupRedirectProblem("StartUpManager.redirectProblem.Msg"),
    startupUrlProblem("StartUpManager.urlProblem.Msg"),
    startupLoadProblem("StartUpManager.loadProblem.Msg"),
    startupUnknownRepository("StartUpManager.unknownRepository.Msg"),
    startupInitProblem("StartUpManager.initProblem.Msg"),
    cannotStart("StartUpManager.cannotStart.Msg"),
    startingUp("StartUpManager.startingUp.Task"),
    checkLicense("StartUpManager.checkLicense.Task"),
    checkForUpdates("StartUpManager.checkForUpdates.Task"),
    initializeRepository("StartUpManager.initializeRepository.Task"),
    loadingCRs("ChangeRecordPersistor.loadingCRs.Task"),
    crSevereProblem("ChangeRecordPersistor.crSevereProblem.Msg"),
    crTempProblem("ChangeRecordPersistor.crTempProblem.Msg"),
    loadData("RepositoryPersistor.load.Task"),
    wrongVersion("RepositoryPersistor.wrongVersion.Msg"),
    closeApplication("RepositoryPersistor.closeApplication.Task"),
    saveChanges("RepositoryPersistor.saveChanges.Task"),
    saveAllData("RepositoryPersistor.saveRepository.Task"),
    pleaseWaitForSaving("RepositoryPersistor.pleaseWaitForSaving.Msg"),
    saveProblem("RepositoryPersistor.saveProblem.Msg"),
    saveLocationsProblem("RepositoryPersistor.saveLocationsProblem.Msg"),
    loadLocationsProblem("RepositoryPersistor.loadLocationsProblem.Msg"),
    updateInProgress("UpdateManager.updateInProgress.Task"),
    updateShutdown("UpdateManager.updateShutdown.Msg"),
    emergencyClose("ContributionManager.emergencyClose.Msg"),
    startServiceProblem("ContributionManager.startServiceProblem.Msg"),
    licenseRepos100("LicenseManager.licenseRepos100.Msg"),
    licenseReadCorporateProblem("LicenseManager.licenseReadCorporateProblem.Msg"),
    licenseCorporateInvalid("LicenseManager.licenseCorporateInvalid.Msg"),
    licenseReadLocalProblem("LicenseManager.licenseReadLocalProblem.Msg");

    /**
     * This is a separate field from Enum.name(): for loadData, name() returns "loadData" while
     * this field holds "RepositoryPersistor.load.Task".
     */
    public final String name;

    I18NKeys(String name) {
	this.name = name;
    }

    /**
     * Returns the bundle key given to the constructor, not the constant's identifier.
     */
    @Override
    public String getKey() {
	return name;
    }
}
