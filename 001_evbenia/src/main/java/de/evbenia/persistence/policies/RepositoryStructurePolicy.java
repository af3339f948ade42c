package de.evbenia.persistence.policies;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.persistence.entities.Repository;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.repository.IVersionProvider;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.NoSuccessfulInitException;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Provides the file and directory layout of a repository (runtime area, resources, backups, logs, change records, etc.)
 * and the repository structure version, so incompatible repository structures can be detected by a version mismatch.
 */
public class RepositoryStructurePolicy implements IVersionProvider {

	/** Identifies the runtime directory of the repository, the appropriate settings file, et cetera. */
	public static final String RUNTIME_PATH = "runtime/";

	/** Directory where user integrated resources like images, descriptors, etc. are stored. */
	public static final String RESOURCE_PATH = "resources/";

	/** Directory for storing regular and export backups. */
	public static final String BACKUP_PATH = "backup/";

	/** Directory for the log files about user's interaction with the repository. */
	public static final String LOGS_PATH = "logs/";

	/** Directory for the messages of the day. */
	public static final String MESSAGES_OF_THE_DAY_PATH = "messages_of_the_day/";

	/** Directory for saving user extracts of the history function. */
	public static final String EXTRACT_HISTORY_PATH = "history/";

	/** Directory to put files for each user accessing the repository. */
	public static final String ONLINE_USERS_PATH = "online_users/";

	/** Directory where files are stated there containing the data that has been changed by users. */
	public static final String CHANGES_PATH = "changes/";

	/** Directory for internal data handling processes (e.g. unique strings/ids, persistent in between users' sessions). */
	public static final String INSTANCE_AREA_PATH = "instance_area/";

	/** Directory where images are stored which are delivered via internal HTTP-server to users' browsers. */
	public static final String IMAGES_PATH = "images/";

	/** Default extension used for the repository database file non-XML file. */
	public static final String DATAFILE_EXTENSION = "table";

	/** Default extension used for a repository database descriptor. */
	public static final String TABLEDESC_EXTENSION = "view";

	/** Filename extension defining that the current file is an report object descriptor file. */
	public static final String REPORTDESC_EXTENSION = "report";

	/** Filename extension for the file used to let know other sessions. */
	public static final String SESSION_TAG_EXTENSION = "tag";

	/** Filename extension for files associated with messages of the day. */
	public static final String MESSAGEOTD_EXTENSION = "motd";

	/** Filename extension to mark the value of a property before it has been changed within a session. */
	public static final String OLD = "old";

	/** Default extension used for the repository storage file. */
	public static final String APP_EXTENSION = "jcmr";

	/** Default extension used for the repository defining textual log file. */
	public static final String LOG_EXTENSION = "log";

	/** Default extension used for the backup file. */
	public static final String BACKUP_EXT = "zip";

	/** Default extension used for image objects inside the repository runtime area. */
	public static final String IMAGE_EXTENSION = ".image";

	/** Default extension used for import/export location configuration object. */
	public static final String LOCATIONS_EXT = "xml";

	/** Default extension used for administrator change exports. */
	public static final String ADMIN_EXPORT_EXT = "xml";

	/**
	 * Default extension used for files that contain user extracts of the history function.
	 */
	public static final String HISTORY_ARCHIVE_EXT = ".history";

	/** Filename of the definition of a repository meta model. */
	public static final String METAMODEL_FILE = "MetaModel.xml";

	/** Filename of a file that defines variables that may be used by the repository engine. */
	public static final String VARIABLES_FILE = "Variables.xml";

	/**
	 * Filename of the default filter definition for ambiguous access within views
	 */
	public static final String PARAM_FILTERS_FILE = "ParametricFilters.xml";

	/**
	 * Filename of the default filter definition for ambiguous access within views
	 */
	public static final String VIEW_FILTERS_FILE = "ViewFilters.xml";

	/** Filename of the default section definition for ambiguous access within views. */
	public static final String TABLEDESC_SECTIONS_FILE = "ViewSections.xml";

	/**
	 * Default name of the file containing messages of the day.
	 */
	public static final String MESSAGES_OF_THE_DAY_FILE = "MessagesOfTheDay.xml";

	/**
	 * Filename Descriptor for user files.
	 */
	public static final String ACC_USERS_FILE = "Users.dat";

	/**
	 * Filename Descriptor for AccessGroup files.
	 */
	public static final String ACC_ACCESSGROUPS_FILE = "AccessGroup.dat";

	/**
	 * Filename Descriptor for Roles files.
	 */
	public static final String ACC_ROLES_FILE = "Roles.dat";

	/**
	 * Identifies the node below which a timestamp string is expected.
	 */
	public static final String TIMESTAMP_KEY = "timestamp";

	/**
	 * Used to indicate that for an application the repository must use the old structure with older versions of an
	 * application.
	 */
	public static final String USE_OLD_TAG = "use_old.tag";

	/**
	 * Tag that shall be used when a backup is performed, if this tag occurs the backup thread must abandon its writing.
	 */
	public static final String BACKUP_RUNNING_TAG = "backup_running.tag";

	/** Filename prefix for backup files. */
	private static final String BACKUP_PREFIX = "backup_";

	/** Filename of the repository structure state id file. */
	public static final String STATE_ID_FILE = "id.dat";

	/**
	 * Filename for Lock-Files.
	 */
	public static final String ADMIN_LOCK_FILE = "admin_maintenance.lock";

	/**
	 * Filename for Lock-Files.
	 */
	public static final String USER_ADMIN_LOCK_FILE = "_user_admin.lock";

	/** Filename of the users log. */
	public static final String USERS_LOG_FILE = "users.log";

	/** Filename extension for user export resources. */
	public static final String USER_EXPORT_FILE = "_users_export.xml";

	/** Filename extension for role export resources. */
	public static final String ROLE_EXPORT_FILE = "_roles_export.xml";

	/** Filename extension for group export resources. */
	public static final String GROUP_EXPORT_FILE = "_privileges_export.xml";

	/** Filename of a file containing a list of globally included images. */
	public static final String IMAGES_LIST = "imageList.dat";

	/** Filename prefix of change records. */
	public static final String CHANGE_RECORD_PREFIX = "changes_";

	/** Filename extension of change records. */
	public static final String CHANGE_RECORD_EXT = "dat";

	/** Filetype extension of change record extras. */
	public static final String CHANGE_RECORD_EXTRA_TXT = "txt";

	/** Filetype extension of change record extras. */
	public static final String CHANGE_RECORD_EXTRA_ZIP = "zip";

	/** Nodename where a history configuration node is placed (see id fields). */
	public static final String MODIFIERS_KEY = "modifiers.history";

	/** Nodename where a history configuration node is placed (see id fields). */
	public static final String CREATES_DELETES_KEY = "createsDeletes.history";

	/** Nodename where a history configuration node is placed (see id fields). */
	public static final String PROP_CHANGES_KEY = "propChanges.history";

	/** Nodename where a history configuration node is placed (see id fields). */
	public static final String ADMIN_CHANGES_KEY = "adminChanges.history";

	/** Path prefix used in change records to refer to a resource in the repository. */
	public static final String REDIRECT = "redirect:";

	/** Filename of the file used to store all admin entries returned by the history. */
	public static final String ADMIN_ARCHIVE_FILE = "admin_archive.txt";

	/** Filename of the file used to store all data entries returned by the history. */
	public static final String DATA_ARCHIVE_FILE = "change_archive.txt";

	public static final String IMPORT_SCHEMES_FILE = "importScheme_locations.txt";

	/** Implanted Repository object. */
	public final Repository repository;

	/** Resource of the instance area. */
	public Resource instanceArea;

	/** Id of the current user. */
	public String userId = "";

	/**
	 * Initializes the repository structure and fills default values in repository object if needed.
	 *
	 * @param repository the repository object that will be observed/managed
	 */
	public RepositoryStructurePolicy(Repository repository) {
		this.repository = repository;

		// A missing or blank display name is replaced on the passed repository object itself, so
		// every later getName() call sees "New_Repository" instead of null.
		if (repository.displayName == null || "".equals(repository.displayName.trim())) {
			repository.displayName = "New_Repository";
		}
	}

	/**
	 * Succeeds only when the repository has a URL, because getRuntimeLocation returns null
	 * otherwise.
	 */
	public boolean init() {
		if (getRuntimeLocation() != null) {
			return true;
		}

		return false;
	}

	/**
	 * Legacy layout with the runtime folder directly under the root, named after the lower-cased
	 * adapted file name: for a file name "MyRep" this gives "myrep.runtime/" instead of
	 * "runtime/MyRep/".
	 */
	private String getOldRuntimePath() {
		return getFileName().toLowerCase() + "." + RUNTIME_PATH;
	}

	/**
	 * Provides the defining repository runtime structure prefix.
	 *
	 * @return prefix for runtime files
	 */
	private String getRuntimePath() {
		// Every runtime location (online users, changes, instance area, logs, backups, tags) is
		// built on this prefix, so changing it hides the data of existing repositories.
		return RUNTIME_PATH + getFileName() + "/";
	}

	/**
	 * Provides a 'server-name' of the repository, this is useful e.g. for web-based access in order to address the
	 * repository e.g. via urls without white spaces.
	 *
	 * @return the repository name that shall be used to define the url to access the repository
	 */
	public String getFileName() {
		// The adapted name is used for all runtime and resource paths, while getFullPath and the
		// static getAppJcmrResource use the unadapted repository file name.
		return FileUtil.adaptName(repository.getFileName());
	}

	/**
	 * Provides the location of the repository definition container.
	 */
	public String getFullPath() {
		// Built from the unadapted file name, so it can differ from the adapted .jcmr file that
		// getAppJcmrResource(true) returns.
		return repository.getRootDir().createResource(repository.getFileName() + "." + APP_EXTENSION).getFullPath();
	}

	/**
	 * Provides a name for a change record file.
	 *
	 * @return a name for a change record file
	 */
	public String getChangeRecordName(String index) {
		// The index is inserted as given, without checks: "12" gives "changes_12.dat".
		return CHANGE_RECORD_PREFIX + index + "." + CHANGE_RECORD_EXT;
	}

	/**
	 * Name of a file related to a change record that contains additional information.
	 */
	public String getExtraChangeRecordName(String index) {
		// Same naming as the change record but with the zip extension: "12" gives
		// "changes_12.zip".
		return CHANGE_RECORD_PREFIX + index + "." + CHANGE_RECORD_EXTRA_ZIP;
	}

	// - - - - - - - - - - - - - - - - -  - - - - -  - - - - - - - - - - - -
	// resources

	/**
	 * Provides the prefix for user integrated resources like images, descriptors.
	 *
	 * @return resources prefix
	 */
	private String getResourcePath() {
		return RESOURCE_PATH + getFileName() + "/";
	}

	/**
	 * Provides a name for a repository that could be presented to a user (humans friendly text only). The name is
	 * provided via the initial repository definition.
	 *
	 * @return a repository name that is human friendly intended
	 */
	public String getName() {
		return repository.displayName;
	}

	/**
	 * Returns either the .jcmr file named after the adapted name or the one named after the raw
	 * name; if both names are equal, both candidates are the same file.
	 */
	public Resource getAppJcmrResource(boolean adapted) throws IOException {
		// first try the regular one, as it overrides
		Resource appFile;
		Resource appFileOld;
		appFile = repository.getRootDir().createResource(FileUtil.adaptName(repository.getFileName()) + "." + APP_EXTENSION);

		// check also the old (not adapted one)
		boolean appFileExists = appFile.exists();
		appFileOld = repository.getRootDir().createResource(repository.getFileName() + "." + APP_EXTENSION);
		boolean appFileOldExists = appFileOld.exists();

		if (adapted) {
			// The adapted file wins if it exists or if the raw one is missing; when neither
			// exists, the adapted one is returned for creation.
			return (appFileExists || !appFileOldExists) ? appFile : appFileOld;
		}
		// Mirror rule: the raw-named file wins if it exists or if the adapted one is missing.
		return (appFileOldExists || !appFileExists) ? appFileOld : appFile;
	}

	/**
	 * Always the raw-named file, with no existence check and no fallback to the adapted name.
	 */
	public static Resource getAppJcmrResource(Repository rep) {
		return rep.getRootDir().createResource(rep.getFileName() + "." + RepositoryStructurePolicy.APP_EXTENSION);
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
	// rest

	/**
	 * Provides the old prefix for this repository runtime structure.
	 *
	 * @return old runtime prefix for this repository
	 */
	public Resource getOldRuntimeLocation() {
		// Null without a URL; callers must check before use.
		if (repository.hasUrl()) {
			return repository.getRootDir().createResource(getOldRuntimePath());
		}
		return null;
	}

	/**
	 * Provides the current prefix for this repository runtime structure.
	 *
	 * @return runtime prefix for this repository
	 */
	private Resource getRuntimeLocation() {
		if (repository.hasUrl()) {
			return repository.getRootDir().createResource(getRuntimePath());
		}
		return null;
	}

	/**
	 * Provides the path of where the information of online users are located.
	 *
	 * @return path for online users data
	 */
	public Resource getOnlineUsersLocation() {
		return repository.getRootDir().createResource(getRuntimePath() + ONLINE_USERS_PATH);
	}

	/**
	 * Provides the path of where the change records are located.
	 *
	 * @return path for change records
	 */
	public Resource getChangesLocation() {
		return repository.getRootDir().createResource(getRuntimePath() + CHANGES_PATH);
	}

	/**
	 * Provides the path of where additional administrative information are located.
	 *
	 * @return path for the instance area
	 */
	public Resource getInstanceAreaLocation() {
		return repository.getRootDir().createResource(getRuntimePath() + INSTANCE_AREA_PATH);
	}

	/**
	 * This method gets the location of the all logs
	 *
	 * @return log file location
	 */
	public Resource getLogsLocation() {
		// The logs location returns null without a URL, and getUserslogFile relies on that null.
		if (repository.hasUrl()) {
			return repository.getRootDir().createResource(getRuntimePath() + LOGS_PATH);
		}
		return null;
	}

	/**
	 * This method gets the location of the backup directory file
	 *
	 * @return backup file location
	 */
	public Resource getBackupLocation() {
		return repository.getRootDir().createResource(getRuntimePath() + BACKUP_PATH);
	}

	/**
	 * Provides the path of where messages of the day are located.
	 *
	 * @return path for messages of the day data
	 */
	public Resource getMessagesOfTheDayLocation() {
		// Messages of the day, history extracts and images sit below the resources prefix, not the
		// runtime prefix.
		return repository.getRootDir().createResource(getResourcePath() + MESSAGES_OF_THE_DAY_PATH);
	}

	/**
	 * Provides the path for managing user extracts of the history function.
	 *
	 * @return path for user extract history data
	 */
	public Resource getHistoryLocation() {
		return repository.getRootDir().createResource(getResourcePath() + EXTRACT_HISTORY_PATH);
	}

	/**
	 * This method gets the path of where images are stored. The images will be delivered via internal HTTP-server to
	 * the user.
	 *
	 * @return path for images
	 */
	public Resource getImageLocation() {
		return repository.getRootDir().createResource(getResourcePath() + IMAGES_PATH);
	}

	/**
	 * Provides the resource that defines that the current prefix is not intended to be used (e.g. because of
	 * structural differences between resources).
	 *
	 * @return use old tag resource
	 */
	public Resource getUseOldTagResource() {
		// Lives directly in the runtime folder, beside the subfolders.
		return repository.getRootDir().createResource(getRuntimePath() + USE_OLD_TAG);
	}

	/**
	 * Provides the resource that is used to notice the start of the backup process.
	 *
	 * @return backup running tag resource
	 */
	public Resource getBackupRunningTagResource() {
		// The running tag is placed inside the backup folder, so a listing of that folder contains
		// it along with the zip files.
		return getBackupLocation().createResource(BACKUP_RUNNING_TAG);
	}

	/**
	 * Provides the repository structure state identification resource.
	 *
	 * @return base stateId identification resource
	 */
	public Resource getStateIdResource() {
		// The state id file shares the changes folder with the change records.
		return getChangesLocation().createResource(STATE_ID_FILE);
	}

	/**
	 * Provides the change record resource with the given index.
	 *
	 * @param index The index of the change record
	 * @return change record file
	 */
	public Resource getChangeRecordResource(String index) {
		return getChangesLocation().createResource(getChangeRecordName(index));
	}

	/**
	 * Provides the resource with additional information for the change record with the given index.
	 *
	 * @param index The index of the change record
	 * @return extra change record file
	 */
	public Resource getExtraChangeRecordResource(String index) {
		return getChangesLocation().createResource(getExtraChangeRecordName(index));
	}

	/**
	 * Provides the resource that is used to identify the latest opened session by the user with the given name.
	 *
	 * @param name the user name for that the resource shall be delivered, providing names that do not identify a user
	 *            (e.g. "_" + ADMIN_LOCK_FILE) are also allowed
	 * @return the "name.tag" resource
	 */
	public Resource getSessionTagResource(String name) {
		// A name "u1" gives "online_users/u1.tag" below the runtime prefix.
		return getOnlineUsersLocation().createResource(name + "." + SESSION_TAG_EXTENSION);
	}

	/**
	 * This method gets the location of the log file for this rep
	 *
	 * @return log file location
	 */
	public Resource getUserslogFile() {
		// Null whenever getLogsLocation is null, meaning the repository has no URL.
		Resource dir = getLogsLocation();
		if (dir != null) {
			return dir.createResource(USERS_LOG_FILE);
		}
		return null;
	}

	/**
	 * Provides the lock-file resource.
	 *
	 * @return lock file resource
	 */
	public Resource getAdminLockFile() {
		return getOnlineUsersLocation().createResource(ADMIN_LOCK_FILE);
	}

	/**
	 * Provides the user specific lock-file resource.
	 *
	 * @return user specific lock file resource
	 */
	public Resource getUserAdminLockFile() {
		// With the default empty userId the file name is just "_user_admin.lock".
		return getOnlineUsersLocation().createResource(userId + USER_ADMIN_LOCK_FILE);
	}

	/**
	 * Provides the filter definition file containing the initial definitions of the filter definitions within that
	 * repository.
	 *
	 * @return filter definition file <code>XMLFile</code>
	 */
	public Resource getFilterResource() {
		// Per-user filter file, for example "<userId>_ViewFilters.xml"; with an empty userId it
		// becomes "_ViewFilters.xml".
		return getInstanceAreaLocation().createResource(userId + "_" + VIEW_FILTERS_FILE);
	}

	/**
	 * Provides the resource for backups.
	 *
	 * @param regular indicates that a regular backup shall be created (otherwise the name also contains the time)
	 * @return backup resource
	 */
	public Resource getBackupResource(boolean regular) {
		// Pattern yyMMdd, with "_HHmm" added for non-regular backups. A regular backup is
		// therefore named "backup_yyMMdd.zip" and there is one name per day; an export is named
		// "backup_yyMMdd_HHmm.zip".
		String backupName = "%1$ty%1$tm%1$td" + (regular ? "" : "_%1$tH%1$tM");
		// A fixed time zone keeps the day and minute in the name independent of the JVM default
		// zone, so sessions in different zones agree on the name of the day's regular backup.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Europe/Berlin"));
		backupName = BACKUP_PREFIX + String.format(backupName, now) + "." + BACKUP_EXT;
		return getBackupLocation().createResource(backupName);
	}

	// - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

	@Override
	public void checkVersion(int version) throws NoSuccessfulInitException {
		// Only repositories with a higher structure version are rejected; equal and lower versions
		// pass.
		if (version > Logger.VERSION) {
			throw new NoSuccessfulInitException(new I18NMessage(I18NKeys.wrongVersion, version), true);
		}
	}

	@Override
	public int getVersion() {
		// The structure version is the same value as Logger.VERSION, so changing one changes the
		// other.
		return Logger.VERSION;
	}
}
