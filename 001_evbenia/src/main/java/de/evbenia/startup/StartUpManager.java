/*
 * Brings the application up in two stages and shuts it down again. start() runs startup in a Task,
 * waits for it and rethrows any failure on the calling thread. That stage configures the HTTP
 * proxy, runs a license manager if its class can be loaded, checks for updates, builds the
 * RepositoriesManager from the locations file, registers listeners and posts INITIALIZED.
 * selectRepository must come after start, because it needs repositoriesMgr; it starts a second
 * Task that builds the Environment, loads the contributed components, then initializes and starts
 * them in ascending priority order. aboutToClose and stop walk the same ordering, stop in reverse,
 * while env, started and licenseInfo hold the state these paths share.
 */
package de.evbenia.startup;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.services.IAboutToCloseHandler;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.persistence.entities.Repository;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.persistence.process.RepositoriesManager;
import de.evbenia.persistence.process.http.AuthorizingHttpClient;
import de.evbenia.persistence.process.http.UserCanceledException;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.persistence.state.StateManager;
import de.evbenia.startup.contributions.ComponentContribution;
import de.evbenia.startup.contributions.ContributionManager;
import de.evbenia.update.UpdateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The StartUpManager initialises the whole application.
 *
 */
public class StartUpManager implements IApplicationService, IAboutToCloseHandler {

    /**
     * Events posted by this manager: ENVIRONMENT_CREATED and ENVIRONMENT_ESTABLISHED carry the
     * environment as data, and ABOUT_TO_SELECT_REPOSITORY carries the started flag.
     */
    public static final EventType INITIALIZED = new EventType();
    public static final EventType ABOUT_TO_SELECT_REPOSITORY = new EventType();
    public static final EventType ENVIRONMENT_CREATED = new EventType();
    public static final EventType ENVIRONMENT_ESTABLISHED = new EventType();
    public static final EventType ENVIRONMENT_CREATION_FAILED = new EventType();

    /**
     * Set by the constructor, not by getDefault, so one instance must be built explicitly before
     * getDefault is used.
     */
    private static StartUpManager singleton;

    /**
     * Assigned during startup even when its init fails, so a non-null value does not mean the
     * locations were read.
     */
    public RepositoriesManager repositoriesMgr;
    /**
     * Non-null from a successful createEnvironment until stop; while it is set, createEnvironment
     * refuses to build another one.
     */
    private Environment env;     // current environment
    /**
     * Set when a repository load is launched and cleared again if the environment cannot be
     * created, so only one load is in flight at a time.
     */
    private boolean started;
    /**
     * Stays null when no license manager class is present; it is copied into each new environment.
     */
    private ILicenseInfo licenseInfo;

    public StartUpManager() {
        if (singleton != null) {
            throw new de.evbenia.core.utils.InternalError("try to create more than one StartUpManager instances in one VM");
        }
        singleton = this;
    }

    public static synchronized StartUpManager getDefault() {
        if (singleton == null) {
            throw new de.evbenia.core.utils.InternalError("try to call StartUpManager singleton before it was created");
        }
        return singleton;
    }

    /**
     * Starts up the whole application by checking (a) whether there is a
     * useful license item, and (b) that there are locally existing
     * repositories that can be restored.
     *
     * @see IApplicationService#start()
     */
    @Override
    public void start() throws Exception {
        // load the stored application state
        StateManager.getDefault();

        // The anonymous Task can only capture effectively final locals, so a one-element array
        // carries the exception back; join makes sure it has been written before it is read.
        final Exception[] ex = new Exception[1];
        Task task = new Task(I18NKeys.startingUp, true) {
            @Override
            public void execute() {
                try {
                    startup(this);
                } catch (Exception e) {
                    ex[0] = e;
                }
            }
        };
        ExecutionEngine.execute(task);
        ExecutionEngine.join(task);
        if (ex[0] != null) {
            throw ex[0];
        }
    }

    // now some initial work
    private void startup(Task task) throws RestartException {

        /*
         * Set proxy information if any
         */
        SystemConfigManager cMgr = SystemConfigManager.getDefault();
        // Proxy settings are applied only when the config asks for a proxy; a null proxy URL still
        // enables proxy use without setting a specific address.
        if (cMgr.checkProxy()) {
            AuthorizingHttpClient.useProxy = true;
            String proxy = cMgr.getProxyUrl();
            if (proxy != null) {
                AuthorizingHttpClient.setProxy(proxy);
            }
            if (cMgr.shouldSelectProxy()) {
                AuthorizingHttpClient.selectProxy = true;
            }
        }

        /*
         * License Check
         */
        task.setMsg(I18NKeys.checkLicense);
        // The license manager is looked up by name, so a missing class simply skips the license
        // check.
        Class<?> clazz = null;
        try {
            clazz = this.getClass().getClassLoader().loadClass("de.evbenia.license.LicenseManager");
        } catch (ClassNotFoundException e) {
        }
        if (clazz != null) {
            try {
                ILicenseManager lm = (ILicenseManager) clazz.getConstructor().newInstance();
                lm.start();
                licenseInfo = lm.getLicenseInformation();
            } catch (Exception e) {
                // A RestartException passes through unchanged; any other failure is wrapped with
                // the licenseProblemCover message.
                if (e instanceof RestartException)
                    throw (RestartException) e;
                throw new RestartException(I18NKeys.licenseProblemCover, e);
            }
        }

        /*
         * Update Check
         */
        task.setMsg(I18NKeys.checkForUpdates);
        UpdateManager.checkUpdates();

        /*
         * Build up a list of repository items known locally
         */
        Resource locationsFile = InstallDirStructurePolicy.getDefault().getLocationsFile();
        // A failing init only shows an error: startup goes on, but the hosts manager is then not
        // registered with the directory policy.
        repositoriesMgr = new RepositoriesManager(locationsFile);
        try {
            repositoriesMgr.init(task);
            InstallDirStructurePolicy.getDefault().setHostsManager(repositoriesMgr);
        } catch (IOException e) {
            Logger.showError(this, new I18NMessage(I18NKeys.startupInitProblem, locationsFile), e);
        }

        // Listeners are registered before INITIALIZED is posted, so later events such as
        // ALL_DATA_LOADED reach them.
        hookListeners();
        Notifier.notify(INITIALIZED);
    }

    @Override
    public void aboutToClose() {
        // Only components that implement IAboutToCloseHandler are told, in the same ascending
        // priority order used for start-up.
        for (IApplicationComponent comp : getComponentsInSequence()) {
            if (comp instanceof IAboutToCloseHandler) {
                ((IAboutToCloseHandler) comp).aboutToClose();
            }
        }
    }

    @Override
    public void stop() {
        if (env != null) {
            List<IApplicationComponent> comps = getComponentsInSequence();
            // getComponentsInSequence returns a fresh list, so reversing it leaves the
            // environment's own collection untouched.
            Collections.reverse(comps); // We want to clean up Components in reverse order
            for (IApplicationComponent comp : comps) {
                try {
                    // Throwable is caught so that one failing component does not keep the ones
                    // after it from being disposed.
                    comp.dispose();
                } catch (Throwable e) {
                    Logger.logInternalError(this, "Problem during disposal of " + comp, e);
                }
            }
            Notifier.removeListener(env.NEW_REPOSITORY);
        }
        env = null;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }

    /**
     * Starts loading the environment with the specified repository.
     *
     * @param fileName   The repository to select.
     * @param willBeNew  True if it is a new repository.
     */
    public void selectRepository(String fileName, boolean willBeNew) {
        // Calls made before start(), or with a blank name, are ignored without any notice.
        if (repositoriesMgr == null || fileName == null || "".equals(fileName.trim())) {
            return;
        }

        // A name not ending in "jcmr" is treated as a URL and matched against each known
        // repository's urlStr. If no repository matches, the application closes.
        if (fileName.endsWith("jcmr") == false) {
            // Only repositories that have a URL are compared, by exact string equality with
            // urlStr; an exception while matching moves on to the next repository.
            for (Repository repository : repositoriesMgr.getRepositories()) {
                if (!repository.hasUrl()) {
                    continue;
                }
                try {
                    if (!fileName.equals(repository.urlStr)) {
                        continue;
                    }
                    selectRepository(repository, null, willBeNew);
                    return;

                } catch (Exception e) {
                }
            }
            emergencyExit(new NoSuccessfulInitException(new I18NMessage(I18NKeys.startupUnknownRepository, fileName), true));
        } else {
            // The suffix test has no dot, so any name ending in the letters "jcmr" counts as a
            // file name here.
            selectRepository(repositoriesMgr.createRepository(fileName, willBeNew), null, willBeNew);
        }
    }

    /**
     * Starts loading the environment with the specified repository.
     */
    public synchronized void selectRepository(final Repository repository, final String adaptedUserId, final boolean willBeNew) {
        // Synchronized together with the flag, so only the first call with a non-null repository
        // launches a load; a null repository changes nothing.
        if (started) {
            return;
        }
        if (repository != null) {
            started = true;
            ExecutionEngine.execute(new Task(I18NKeys.loadData, true) {
                @Override
                public void execute() {
                    if (createEnvironment(repository, adaptedUserId, willBeNew)) {
                        repositoriesMgr.moveToTop(repository);
                    } else {
                        started = false;
                        Notifier.notify(ENVIRONMENT_CREATION_FAILED);
                    }
                    // Posted after both success and failure, with started telling listeners which
                    // one happened.
                    Notifier.notify(ABOUT_TO_SELECT_REPOSITORY, started);
                }
            });
        }
    }

    public Environment getEnv() {
        return env;
    }

    private synchronized boolean createEnvironment(final Repository repository, final String adaptedUserId, final boolean willBeNew) {
        // Returns false when an environment already exists, so a second load cannot replace the
        // running one.
        if (env != null)
            return false;
        try {
            if (!repository.hasUrl()) {
                I18NKeys key = I18NKeys.startupUrlProblem;
                // A urlStr starting with "redirect:" gets the redirect message instead of the
                // generic URL message.
                if (repository.urlStr != null && repository.urlStr.startsWith("redirect:")) {
                    key = I18NKeys.startupRedirectProblem;
                }
                Logger.showMessage(new I18NMessage(key, repository.urlStr));
                return false;
            }
            env = new Environment(repository);
            // The adapted user id replaces the policy's user only when the environment has a
            // policy.
            if (env.policy != null && adaptedUserId != null) {
                env.policy.userId = adaptedUserId;
            }
            env.licenseInfo = licenseInfo;
            boolean exists = false;
            try {
                // An I/O error while locating the repository file clears env, so a later selection
                // can try again.
                Resource jcmrResource = RepositoryPersistor.getAppJcmrResource(env.policy);
                exists = jcmrResource.exists();
            } catch (IOException e) {
                Logger.showError(this, new I18NMessage(I18NKeys.startupLoadProblem, env.policy.getFullPath()), e);
                env = null;
                return false;
            }
            // A missing repository file is accepted only when a new repository was requested.
            if (!exists && !willBeNew) {
                Logger.showMessage(new I18NMessage(I18NKeys.startupLoadProblem, env.policy.getFullPath()));
                env = null;
                return false;
            }
            Notifier.notify(ENVIRONMENT_CREATED, env);

            // Components are added in contribution order; getComponentsInSequence sorts them
            // afterwards.
            for (ComponentContribution contrib : ContributionManager.getDefault().getContent().components) {
                IApplicationComponent component = (IApplicationComponent) ContributionManager.getDefault().loadClass(contrib.bundle, contrib.clazz);
                env.addComponent(component);
            }
            Notifier.notify(ENVIRONMENT_ESTABLISHED, env);

            List<IApplicationComponent> startSequence = getComponentsInSequence();
            // Every component is initialized before any one is started, so a component's start can
            // rely on all the others having been initialized.
            for (IApplicationComponent comp : startSequence) {
                comp.initialize(env);
            }
            for (IApplicationComponent comp : startSequence) {
                comp.start();
            }
        } catch (UserCanceledException e) {
            env = null;
            return false;
        } catch (Exception e) {
            emergencyExit(e);
        }

        return true;
    }

    /**
     * Insertion sort: each component goes before the first one with a strictly greater level, so
     * equal levels keep their order from getAllComponents. For levels 2a, 1, 2b the list grows to
     * [2a], then [1, 2a], then [1, 2a, 2b]. With no environment the list is empty.
     */
    private List<IApplicationComponent> getComponentsInSequence() {
        List<IApplicationComponent> startSequence = new ArrayList<IApplicationComponent>();

        if (env != null) {
            // build up new service sequence, ordered by ascending priority level
            for (IApplicationComponent comp : env.getAllComponents()) {
                double level = comp.getPriorityLevel();
                int pos = 0;
                for (; pos < startSequence.size(); pos++) {
                    double ref = startSequence.get(pos).getPriorityLevel();
                    if (level < ref) {
                        startSequence.add(pos, comp);
                        break;
                    }
                }
                if (pos >= startSequence.size()) {
                    startSequence.add(comp);
                }
            }
        }

        return startSequence;
    }

    /**
     * If a severe problem occurs within the environment (e.g. a {@link NoSuccessfulInitException} is thrown),
     * we have to exit the application as emergency.
     *
     * @param e Original exception
     */
    public void emergencyExit(Exception e) {
        II18nMsg msg = I18NKeys.cannotStart;
        // For a NoSuccessfulInitException the message is its own, or null when showMessage is
        // false, and the exception is dropped as a cause; any other exception gets the generic
        // cannotStart message and is kept as the cause.
        if (e instanceof NoSuccessfulInitException) {
            NoSuccessfulInitException e1 = (NoSuccessfulInitException) e;
            msg = e1.showMessage ? e1.getI18nMessage() : null;
            e = null;
        }
        ContributionManager.getDefault().emergencyClose(new RestartException(msg, e));
    }

    /**
     * Method for registering the listeners to the corresponding notification event types.
     */
    private void hookListeners() {
        // Once all data is loaded, checkHostChange runs for the current repository, and
        // NEW_REPOSITORY is posted when no persistor exists or it has no repository file. A
        // NullPointerException anywhere in this handler skips the remaining steps.
        Notifier.addListener(new Listener(this, IDataLoader.ALL_DATA_LOADED, 3) {
            @Override
            public void handleEvent(Notifier.Notification notification) {
                if (env != null) {
                    try {
                        RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
                        boolean exists = pers != null && pers.hasRepositoryFile();
                        repositoriesMgr.checkHostChange(env.policy.repository);
                        // it is a new repository until now, if there is no repository file
                        if (!exists) {
                            Notifier.notify(env.NEW_REPOSITORY, env);
                        }
                    } catch (NullPointerException e) {
                    }
                }
            }
        });

        // The new license information is stored only while an environment exists; without one, the
        // manager's own licenseInfo keeps its old value.
        Notifier.addListener(new Listener(this, ILicenseManager.LICENSE_CHANGED, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                if (env != null) {
                    env.licenseInfo = licenseInfo = ((ILicenseManager) event.data).getLicenseInformation();
                }
            }
        });
    }

}
