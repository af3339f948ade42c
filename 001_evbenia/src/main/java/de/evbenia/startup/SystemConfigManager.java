package de.evbenia.startup;

import de.evbenia.core.logging.Logger;
import de.evbenia.persistence.policies.InstallDirStructurePolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to determine system properties (evbenia configuration) at startup
 * time. For this we need some settings, e.g. where the various directories are etc.  
 *
 */
public class SystemConfigManager {
    
    /**
     * The key used internally. This is also used in Utils as file separator.
     */
    public static final String FS = "/";
    
    /** The config file used. */
    private final static String CONFIG_INI = "evbenia.ini";

    /**
     *  A file for developers containing "better" defaults. 
     *  If this is found during system initializations
     *  it is loaded in addition to the "evbenia.ini" file.
     *  The keys for this file are the same as for the standard configuration file.
     *  Using this file there is no need to hack the "standard" file but just load additional 
     *  options from this file.
     */
    private final static String SUPPORT_INI = "support.ini";
    
    /** 
     * The url of the instance area.
     */
    private static final String INSTANCE_AREA = "evbenia.instance.area";    
    
    /** 
     * The license file - if any.
     */
    private final static String LICENSE_FILE_KEY = "evbenia.license";

    /**
     * From where to load updates.
     */
    private final static String UPDATEINDEX_KEY = "evbenia.updateIndex";

    /**
     * The location where the redirection file can be found.
     */
    private final static String REDIRECTS_URL_KEY = "evbenia.redirections";

    /** The location of a remote server the katla is requested to upload an error protocol to. */
    private final static String ERROR_UPLOAD_DIR_KEY = "evbenia.errorUploadLocation";

    /** If this key is set it denotes a file, which can be downloaded in order to read the messages 
     * of the day.
     */
    private final static String MESSAGE_OF_THE_DAY_KEY = "evbenia.motd.path";

    /** 
     * A key for accessing the default colors. System variables in the value are replaced.
     */
    private final static String DEFAULT_COLORS = "evbenia.defaultColors";
    
    /**
     * If this property is set to "true", then multiple sessions are allowed. 
     * Default is false;
     */
    private final static String MULTISESSION_KEY = "evbenia.multipleSessions";

    /**
     * This key defines the update interval for online projects. The value must be an integer.
     */
    private final static String CHECK_FOR_CHANGES_INTERVAL_KEY = "evbenia.checkForChangesInterval";

    /**
     * This key defines the update interval for the MOTD. The value must be an integer.
     */
    private final static String CHECK_FOR_MOTD_INTERVAL_KEY = "evbenia.checkForMOTDInterval";
    
    /**
     * A file (html) to load into the browser providing help information.
     */
    private final static String HELP_PAGE = "evbenia.helpPage";
    
    /**
     * If this property is found and set to true we check for a proxy.
     */
    private final static String CHECK_FOR_PROXY = "evbenia.enableProxy";

    /** 
     * If this property is found it gives an url to get the proxy file from.
     */
    private final static String DEFLT_PROXY = "evbenia.defaultProxy";	
	

    /**
     * Should we allow user switching for real users?
     */
    private final static String CAN_SWITCH_USER_KEY = "katla.canSwitchUser";

    /**
     * The file containing the adapted users.
     */
    private final static String ADAPTED_USER_FILE_KEY = "katla.adaptedUsers";
    
    /**
     * If this property is set, the check for the admin account
     * is ignored.
     */
    private final static String IGNORE_USER_IS_ADMIN_CHECK_KEY = "katla.ignoreUserAdmin";
    
    /**
     * This option can be read to control if we add a small menu entry to
     * give the user the possibility to repair change records.
     */
    private final static String ENABLE_CR_MENU_ENTRY_KEY = "katla.enableRepairChangeRecords";
    
    /**
     * This key is used to ignore errors while loading change record files.
     */
    private final static String IGNORE_CR_READING_PROBLEMS_KEY = "katla.ignoreChangeRecordProblems";

    /**
     * This key allows to enable personal views.
     */
    private final static String SHOW_PERSONAL_VIEWS_KEY = "katla.showPersonalViews";
    
    /**
     * This key is meant to support "debugging" of contributions.
     */
    private final static String SHOW_CONTRIBUTIONS_KEY = "debug.showContributions";
    
    /**
     * The debug level to use for logging.
     */
    private final static String DEBUG_LEVEL_KEY = "debug.level";

    /**
     * Can be set to allow the user to select a proxy.
     */
    private final static String SELECT_PROXY_KEY = "katla.selectProxy";

    /** The singleton. */
    private static SystemConfigManager singleton;
    
    /** The configuration properties. */
    private Properties config;
    
    /**
     * Creates a new system config manager. 
     */
    private SystemConfigManager() {}

    /**
     * Returns the default system config manager, creates one if none was present before.
     * This implementation is synchronized so the singleton is safe.
     * @return the singleton built (new or old instance)
     */
    public static synchronized SystemConfigManager getDefault() {
        if (singleton == null) {
            singleton = new SystemConfigManager();
            // init runs while the class lock is still held, so other threads calling getDefault
            // wait until both files are loaded. A call back into getDefault from the same thread
            // during init returns this instance before the files are loaded.
            singleton.init();
        }
        return singleton;
    }
    

    /**
     * Initializing. Loads the evbenia.ini and support.ini files from the install directory.
     */
    private void init() {
        // Both files are loaded into the same Properties, so a key present in support.ini
        // overrides the value from evbenia.ini, and keys found only in evbenia.ini are kept.
        config = new Properties();
        File installDir = InstallDirStructurePolicy.getDefault().getInstallDir();
        File configFile = new File(installDir, CONFIG_INI);
        try (FileInputStream is = new FileInputStream(configFile)) {
            // A missing evbenia.ini is accepted silently and leaves every key unset. Any other
            // failure is logged and keeps whatever keys were read before it.
            config.load(is);
        } catch (FileNotFoundException e) {
            // Intentionally left blank.
        } catch (Exception e) {
            Logger.logInternalError(this, "Could not load " + configFile, e);           
        }
        
        try (FileInputStream is = new FileInputStream(new File(installDir, SUPPORT_INI))) {
            // support.ini is optional. Every failure here is ignored without a log entry, not only
            // a missing file.
            config.load(is);
        } catch (Exception e) {
            // Intentionally left blank. 
            // The support ini file may not exist at all...        
        }
        
    }
    
    
    /**
     * Get the url pointing to the instance area. If this is <code>null</code> this is not known to us.
     * @return the url pointing to the instance area.
     */
    public String getInstanceArea() {
        String url = config.getProperty(INSTANCE_AREA);
        if (url != null) url = replaceSystemVariables(url);
        // Variables are replaced before the slash is added, so "@user.home/ws" with user.home
        // "/home/x" yields "/home/x/ws/". A non-null result always ends with "/", and an empty
        // value yields "/" rather than null.
        return url != null ? (url.endsWith(FS) ? url : url + FS) : null;
    }
    
    
    /**
     * Get the file name denoting the server license file to use.
     * Can be <code>null</code> if there is none specified.
     * @return the file name denoting the server license file to use or <code>null</code> if there is none.
     */
    public String getServerLicenseFile() {
        String fileName = config.getProperty(LICENSE_FILE_KEY);
        // A blank or whitespace-only value counts as unset. Any other value is returned untrimmed.
        if (fileName == null || "".equals(fileName.trim())) {
            return null;
        } else {
            return fileName;
        }
    }
    
    
    /**
     * Get the URL to look up for updates. If updates to look for, if this key is set
     * there are updates, if it is not set there are no updates to ask for.
     * @return the url pointing to some update index
     */
    public String getUpdateIndexUrl() {
        // The value is returned as stored, and the other plain string getters below do the same.
        // Unlike the license file, an empty value comes back as "" rather than null.
        return config.getProperty(UPDATEINDEX_KEY);
    }
    
    
    /**
     * Gets the redirection file URL. If this is <code>null</code> there are no redirects.
     * @return the redirection file URL.
     */
    public String getRedirectsUrl() {
        return config.getProperty(REDIRECTS_URL_KEY);
    }
    
    
    
    /**
     * Get the location of the error upload directory. If this property is not given, then
     * error upload is not switched on.
     * @return the location of the error upload directory, may be <code>null</code>.
     */
    public String getErrorUploadDir() {
        return config.getProperty(ERROR_UPLOAD_DIR_KEY);
    }
    
    
    /**
     * Get the message of the day. If this key is not given, then there is no message of the day
     * to read.
     * @return the message of the day (url), may be <code>null</code>.
     */
    public String getMessageOfTheDay() {
        return config.getProperty(MESSAGE_OF_THE_DAY_KEY);
    }
    
    
    /**
     * Get the default color file to use - if any. 
     * @return the default color file to use.
     */
    public String getDefaultColorFile() {
        // Returns null when the key is unset. Otherwise "@name/" tags are replaced with system
        // properties by replaceSystemVariables.
        return replaceSystemVariables(config.getProperty(DEFAULT_COLORS));
    }
    
    
    /**
     * Get the HelpFile.
     * @return help file.
     */
    public String getHelpFile() {
        return config.getProperty(HELP_PAGE);
    }
    
    
    /**
     * Should we want to ignore erroneous change records?
     * @return <code>true</code> if we want to ignore them,
     * <code>false</code> otherwise.
     */
    public boolean shallIgnoreCRProblems() {
        // Only "true" in any letter case, with surrounding whitespace allowed, enables the flag. A
        // missing key or any other value, such as "yes" or "1", gives false. The other boolean
        // getters below follow the same rule.
        String property = config.getProperty(IGNORE_CR_READING_PROBLEMS_KEY);
        if (property != null && "true".equals(property.trim().toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }
    

    
    /**
     * Is this katla capable of handling multiple running sessions?
     * @return <code>true</code> if the katla is capable to handle multiple running katlas, 
     * <code>false</code> otherwise.
     */
    public boolean isMultiSession() {
        String property = config.getProperty(MULTISESSION_KEY);
        if (property != null && "true".equals(property.trim().toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Get the update interval for updates of  project changes
     * @return the changes update interval.
     */
    public int changesUpdateInterval() {
        // Throws NumberFormatException when the key is missing or not an integer. There is no
        // default.
        return Integer.parseInt(config.getProperty(CHECK_FOR_CHANGES_INTERVAL_KEY));
    }
    
    
    /**
     * Get the motd update interval.
     * @return the motd update interval.
     */
    public int motdUpdateInterval() {
        // As with changesUpdateInterval, a missing or non-integer value throws
        // NumberFormatException.
        return Integer.parseInt(config.getProperty(CHECK_FOR_MOTD_INTERVAL_KEY));
    }
    
    /**
     * Interested if we check the proxy or not?
     * @return <code>true</code> if we want to check the proxy, <code>false</code> otherwise
     */
    public boolean checkProxy() {
        String property = config.getProperty(CHECK_FOR_PROXY);
        if (property != null && "true".equals(property.trim().toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Get the proxy url. This can be <code>null</code>.
     * @return the proxy url.
     */
    public String getProxyUrl() {
        return config.getProperty(DEFLT_PROXY);
    }
    
    
    /**
     * Allow this katla to switch between several users?
     * @return <code>true</code> if we allow the user to switch between several users,
     * <code>false</code> otherwise.
     */
    public boolean canSwitchUser() {
        String property = config.getProperty(CAN_SWITCH_USER_KEY);
        if (property != null && "true".equals(property.trim().toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    
    
    /** 
     * Get the file name denoting the location of adapted users.
     * If there is none given, this returns <code>null</code>.
     * @return the file name denoting the location of adapted users.
     */
    public String getAdaptedUsersFile() {
        String fileName = config.getProperty(ADAPTED_USER_FILE_KEY);
        if (fileName == null || "".equals(fileName.trim())) {
            return null;
        } else {
            return fileName;
        }        
    }
    
    
    
    /**
     * Select if we should ignore the user administrator flag.
     * @return <code>true</code> if we should ignore the user administrator flag, 
     * <code>false</code> otherwise.
     */
    public boolean canIgnoreUserAdmin() {
        String property = config.getProperty(IGNORE_USER_IS_ADMIN_CHECK_KEY);
        if (property != null && "true".equals(property.trim().toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Are we a "super" admin user in that sense, that we allow repairing objects?
     * @return <code>true</code> if allow repairing objects, <code>false</code> otherwise.
     */
    public boolean isSuperAdmin() {
        // Reads katla.enableRepairChangeRecords, the key for the repair menu entry.
        String property = config.getProperty(ENABLE_CR_MENU_ENTRY_KEY);
        if (property != null && "true".equals(property.trim().toLowerCase())) {
            return true;
        } else {
            return false;
        }        
    }   
    
    
    
    
    /**
     * Allow personal view definitions?
     * @return <code>true</code> if personal view definitions should be allowed, <code>false</code> otherwise.
     */
    public boolean showPersonalViews() {
        String property = config.getProperty(SHOW_PERSONAL_VIEWS_KEY);
        if (property != null && "true".equals(property.trim().toLowerCase())) {
            return true;
        } else {
            return false;
        }        
    }   
    
    
    /**
     * Should we show contributions? 
     * @return <code>true</code> if we should show contributions, <code>false</code> otherwise.
     */
    public boolean showContributions() {
        String property = config.getProperty(SHOW_CONTRIBUTIONS_KEY);
        if (property != null && "true".equals(property.trim().toLowerCase())) {
            return true;
        } else {
            return false;
        }        
    }
    
    /**
     * Get the debug level. If this is not given this returns <code>null</code>.
     * @return the debug level.
     */
    public String getDebugLevel() {
        return config.getProperty(DEBUG_LEVEL_KEY);
    }

    
    
    /**
     * Select if the user could select a proxy.
     * @return <code>true</code> if we could select a proxy, <code>false</code> otherwise.
     */
    public boolean shouldSelectProxy() {
        String property = config.getProperty(SELECT_PROXY_KEY);
        if (property != null && "true".equals(property.trim().toLowerCase())) {
            return true;
        } else {
            return false;
        }        
    }
    
    /**
     *  We offer to access system variables to get the locations correctly, i.e. 
     *  <code>@user.home/</code> is replaced by the value of the system property
     *  <code>user.home</code>, followed by the slash.
     *  If <code>null</code> is provided this returns <code>null</code>
     */
    private String replaceSystemVariables(String path) {
        if (path == null) return null;
        StringBuilder sb = new StringBuilder();
        // The lazy group stops at the first "/" after "@", so "@a/@b/x" holds two tags, a and b. A
        // "@" with no later "/" is left as it is.
        Pattern tagPattern = Pattern.compile("@(.+?)/");
        Matcher tagMatcher = tagPattern.matcher(path);
        int end = 0;
        while (tagMatcher.find()) {
            int start = tagMatcher.start();
            sb.append(path.substring(end, start));
            String propertyName = tagMatcher.group(1);
            // end points at the tag's closing "/", so that slash stays in the output. For example,
            // "@user.home/c.ini" with user.home "/home/x" gives "/home/x/c.ini".
            end = tagMatcher.end() - 1;
            String replacement = System.getProperty(propertyName);
            // An unknown property drops the tag text but keeps its slash, so "@nosuch/c.ini" gives
            // "/c.ini".
            if (replacement != null) { 
                sb.append(replacement);
            }
        }
        // After any match end is at least 2, since a tag spans at least three characters. This
        // appends the tail from the last tag's slash onward.
        if (end > 0) {
            sb.append(path.substring(end));
        }
        // The builder is empty only when no tag matched, because every match leaves at least its
        // slash. In that case the input is returned unchanged.
        if (sb.length() == 0) return path;
        return sb.toString();
    }    
}
