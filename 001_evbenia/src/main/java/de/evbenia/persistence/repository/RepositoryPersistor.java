package de.evbenia.persistence.repository;

import de.evbenia.core.accessControl.IAccessControlEvents;
import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.logging.Message;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.services.DontCloseException;
import de.evbenia.core.services.IAboutToCloseHandler;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.ChangeRecordPersistor;
import de.evbenia.persistence.changeRecords.ExtraPersistor;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.handlers.BackupHandler;
import de.evbenia.persistence.handlers.CRRefreshHandler;
import de.evbenia.persistence.policies.RepositoryStructurePolicy;
import de.evbenia.persistence.process.zip.ZipPersistor;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.NoSuccessfulInitException;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.zip.ZipInputStream;

/**
 * Managing the persistence of the repository file.<br>
 * {@link #getAppJcmrResource(RepositoryStructurePolicy)} returns the repository file to load. If a previous
 * save process did not finish, the .old copy of the repository file is used instead: before the data is
 * actually saved, the current repository file and the files of the registered {@link IInterimFileContributor}s
 * are copied to .old files, which are deleted after the save process has finished.
 * <p>
 * To have access to data, a loader must be implemented and registered at
 * {@link #registerDataLoader(IDataLoader)}; data is written by savers registered at
 * {@link #registerDataSaver(IDataSaver)}.<br>
 * The changes of a save process are also stored as a change record.
 * </p>
 * 
 * @see #getAppJcmrResource(RepositoryStructurePolicy)
 */
public class RepositoryPersistor implements IApplicationComponent, IAboutToCloseHandler {

	/**
	 * Compare time for loading data.
	 */
	private static final boolean PERFORMANCE_TEST = false;
	
	/**
	 * Event-type issued before the data is saved.
	 */
	public static EventType ABOUT_TO_SAVE = new EventType();
	
	/**
	 * Event-type to check the size of the zip.
	 */
	public static EventType SIZE_CHECK = new EventType();
	
	public RepositoryStructurePolicy policy;
	
	/**
	 * Providing the version info.
	 */
	private IVersionProvider versionProvider;

	/**
	 * Providing the login mode.
	 */
	private ILoginModeProvider loginModeProvider;
	
	/**
	 * Multi user status.
	 */
	private IMultiUserHandler multiUserHandler;
	
	/**
	 * The registered data savers.
	 */
	public List<IDataSaver> savers = new ArrayList<>();
	
	/**
	 * The registered data loaders.
	 */
	private List<IDataLoader> loaders = new ArrayList<>();
	
	/**
	 * Files to save & restore.
	 */
	public final List<IInterimFileContributor> interimFileContributors = new ArrayList<>();
	
	public final ZipPersistor zip = new ZipPersistor();
	public final ChangeRecordPersistor cPers = new ChangeRecordPersistor(this);
	public final ExtraPersistor xPers = new ExtraPersistor(this);
	
	/**
	 * True if a new repository was created.
	 */
	public boolean fresh;
	
	/**
	 * Marker for the current save process, to avoid saving twice in a row.
	 */
	public boolean saving;

	/**
	 * ID of last saved repository file.
	 */
	public long stateId;

	
	@Override
	public String getId() {
		return "RepositoryPersistor";
	}
	
	@Override
	public double getPriorityLevel() {
		return 0.0;
	}
	
	@Override
	public void initialize(Environment env) {
		this.policy = env.policy;
		// The policy serves as the default version provider, which setVersionProvider can replace.
		versionProvider = policy;
		stateId = (long) (Math.random()*1E06);
		CommandDistributor.addHandler(new CRRefreshHandler(cPers));
		CommandDistributor.addHandler(new BackupHandler(this, env));
	}

	@Override
	public void start() throws Exception {
		if (policy.init()) {

			loadZipFile();
			
			loadData();
			
			hookListeners();
		}
	}
	
	/**
	 * Register to listen to AccessControl's login mode change event to reset the change record processing.
	 */
	private void hookListeners() {

		Notifier.addListener(new Listener(this, IAccessControlEvents.LOGIN_MODE_CHANGED) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				cPers.startUpdateProcess();
			}});
		
		Notifier.addListener(new Listener(this, UndoService.ASK_NOT_DIRTY_STATE, 4) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				// The undo state counts as not dirty only when no saver is dirty.
				event.doit = !isDirty();
			}});
	}
	
	/**
	 * Waits for the completion of the update change record listening process.
	 * @throws Exception If the wait process has been interrupted by another thread.
	 */
	public void waitForUpdateChangeRecords() throws Exception {
		cPers.waitForUpdateChangeRecords();
	}
	
	@Override
	public void aboutToClose() {
		if (UndoService.getDefault().dontSave)
			return;
		
		// While another save is running, closing is refused with DontCloseException instead of
		// starting a second save.
		if (!saving) {
			try {
				Task task = new Task(I18NKeys.closeApplication, true) {
					@Override
					public void execute() {
						try {
							checkAndReconcile(this);
						} catch (Exception e) {
							Logger.showError(this, I18NKeys.saveProblem, e);
						}
					}
				};

				// join blocks the close until the save task has finished.
				ExecutionEngine.execute(task);
				ExecutionEngine.join(task);

			} finally {
				saving = false;
			}
		} else {
			Logger.showMessage(I18NKeys.pleaseWaitForSaving);
			throw new DontCloseException();
		}
	}

	/**
	 * Saves the data if any saver is finally dirty. Shall be called before
	 * shutting down the system.
	 */
	public void checkAndReconcile(Task task) throws Exception {
		try {
			saving = true;
			// the records that other sessions saved are taken in before this session writes the
			// file and deletes them
			if (isHandlingMultipleUsers())
				cPers.waitForUpdateChangeRecords();
			boolean save = false;
			for (IDataSaver saver : savers) {
				// |= calls isFinalDirty on every saver, without short-circuiting.
				save |= saver.isFinalDirty();
			}


			if (save) {
				doSaveWhenSingleUser(task);
			}
		} finally {
			saving = false;
		}
	}
	
	@Override
	public void dispose() {
		// An indexed loop with a per-loader catch, so a failing loader does not stop the others
		// from being disposed.
		for (int i = 0; i < loaders.size(); i++) {
			IDataLoader loader = loaders.get(i);
			try {
				loader.dispose();
			} catch (Exception e) {
				Logger.logInternalError(this, "Problem during disposal of " + loader, e);
			}
		}
		Notifier.removeListener(this);
		Notifier.removeListener(SIZE_CHECK);
		CommandDistributor.removeHandler(this);
		zip.clear();
		loaders.clear();
		savers.clear();
		cPers.dispose();
	}	
	
	public void setVersionProvider(IVersionProvider versionProvider) {
		this.versionProvider = versionProvider;
	}
	
	public void setLoginModeProvider(ILoginModeProvider loginModeProvider) {
		this.loginModeProvider = loginModeProvider;	
	}
	
	public void setMultiUserHandler(IMultiUserHandler multiUserHandler) {
		this.multiUserHandler = multiUserHandler;
	}
	
	public boolean isHandlingMultipleUsers() {
		// Without a handler, this is always single-user.
		if (multiUserHandler != null) {
			if (multiUserHandler.isHandlingMultipleUsers())
				return true;
		}
		
		return false;
	}
	
	public void registerDataSaver(IDataSaver saver) {
		double level = saver.getPriorityLevel();
		
		// The list is kept sorted ascending by priority level. A saver with a level equal to
		// existing ones goes after them, for example levels 1, 3 plus a new 3 give 1, 3, 3(new),
		// and a new 2 gives 1, 2, 3.
		for (int i = 0; i < savers.size(); i++) {
			double ref = savers.get(i).getPriorityLevel();
			
			if (level < ref) {
				savers.add(i, saver);
				saver.setRepositoryPersistor(this);
				return;
			}
		}
		
		savers.add(saver);
		saver.setRepositoryPersistor(this);
	}
	
	public void registerInterimFileContributor(IInterimFileContributor contributor) {
		interimFileContributors.add(contributor);
	}
	
	public void registerDataLoader(IDataLoader loader) {
		double level = loader.getPriorityLevel();
		
		// The same ordering rule applies as for savers. This order is the loading, initializing
		// and change-record order.
		for (int i = 0; i < loaders.size(); i++) {
			double ref = loaders.get(i).getPriorityLevel();
			
			if (level < ref) {
				loaders.add(i, loader);
				loader.setRepositoryPersistor(this);
				return;
			}
		}
		
		loaders.add(loader);
		loader.setRepositoryPersistor(this);
	}

	public IDataLoader getLoader(Class<?> clazz) {
		for (IDataLoader loader : loaders) {
			// The class must match exactly; subclasses do not count, unlike in getAllLoaders.
			if (loader.getClass() == clazz)
				return loader;
		}
		return null;
	}

	public List<IDataLoader> getAllLoaders(Class<?> clazz) {
		List<IDataLoader> result = new ArrayList<>();
		for (IDataLoader loader : loaders) {
			if (clazz.isAssignableFrom(loader.getClass())) {
				result.add(loader);
			}
		}
		return result;
	}
	
	/**
	 * Returns a resource to access a repository file.
	 * 
	 * @param policy
	 *        Policy to use.
	 * @return The resource with the application's repository file.
	 * @throws NoSuccessfulInitException
	 *         If the use_old tag exists, but no .old file can be found.
	 * @throws IOException
	 *         If an IO error occurs.
	 */
	public static Resource getAppJcmrResource(RepositoryStructurePolicy policy)
			throws NoSuccessfulInitException, IOException {
		Resource zipFile = policy.getAppJcmrResource(false);
		Resource useOldResource = policy.getUseOldTagResource();

		boolean exists = false;
		try {
			exists = useOldResource.exists();
		} catch (IOException e) {
			// expected
		}

		// The tag means a save began but did not reach deleteInterimFiles, so the main file may be
		// partial and only the .old file is trusted. Having the tag without a .old file is fatal.
		if (exists) {
			// last save process did not finish; use .old
			zipFile = new Resource(zipFile.host, zipFile.path + "." + RepositoryStructurePolicy.OLD);

			try {
				exists = zipFile.exists();
			} catch (IOException e) {
				// expected
			}

			if (!exists) {
				// problem case
				throw new NoSuccessfulInitException(new I18NWrapper(
						"Problem reading " + zipFile.path + ": --> " + RepositoryStructurePolicy.USE_OLD_TAG + " exists, but no old file."),
						true);
			}
		} else {
			try {
				exists = zipFile.exists();
			} catch (IOException e) {
				// expected
			}

			// With no tag and no main file, the .old name is returned without checking it. If that
			// file does not exist either, the FileNotFoundException from opening it is swallowed
			// in loadZipFile and the zip stays empty.
			if (!exists) {
				zipFile = new Resource(zipFile.host, zipFile.path + "." + RepositoryStructurePolicy.OLD);
			}
		}

		return zipFile;
	}

	/**
	 * Returns whether the zip is empty or not. If this method is used to find 
	 * out whether the current process creates a new repository or not, the zip file must be
	 * loaded before (see {@link #loadZipFile()}).
	 * 
	 * @return true if the zip contains repository data.
	 */
	
	public boolean hasRepositoryFile() {
		return !zip.isEmpty();
	}

	/**
	 * Loads the definition files of the repository from the zip file.
	 * Uses the most recent file (see {@link #getAppJcmrResource(RepositoryStructurePolicy)}).
	 * 
	 * @throws IOException
	 *         If an IO error occurs.
	 * @throws InconsistentDataStructureException
	 *         If the version of the repository does not match with what the client expects.
	 */
	public void loadZipFile() throws IOException, InconsistentDataStructureException, NoSuccessfulInitException {

		// the zip may already be populated
		if (zip.isEmpty()) {
			try {
				Resource zipFile = getAppJcmrResource(policy);
				
				InputStream in = zipFile.getInputStream();
				int size = in.available();

				// A SIZE_CHECK listener that vetoes disables all later saving through dontSave.
				// The size passed here comes from available() on the raw stream, not from the
				// unpacked contents.
				UndoService.getDefault().dontSave = !Notifier.notify(SIZE_CHECK, size).doit;

				ZipInputStream zis = new ZipInputStream(in);
				zip.populate(zis);
				
				if (versionProvider != null)
					versionProvider.checkVersion(getVersion());
				stateId = getRepositoryStateID();
			} catch (FileNotFoundException e) {}
		} 
	}
	
	/**
	 * Takes the loader cascade and initializes data retrieving. This is first done while reading data and secondly 
	 * while initializing the loaded data.
	 */
	private void loadData() {
		ExecutionEngine.execute(
				new Task(I18NKeys.loadData, true) {
					@Override
					public void execute() {
						Notifier.notify(IDataLoader.LOADING_STARTED);

						// All loaders read their data before any of them initializes, so
						// initializeData can rely on every loader's data being present.
						for (int i = 0; i < loaders.size(); i++) {
							try {
								IDataLoader loader = loaders.get(i);

								long start = new Date().getTime();
								setMsg(loader.getLoadDescription());

								loader.loadData();

								if (PERFORMANCE_TEST)
									System.out.println("Loading a " + loader.getClass().getSimpleName() + " took "
											+ (new Date().getTime() - start) + " msecs.");
							} catch (IOException e) {
								// An IOException ends the application unless problems are set to
								// be ignored. In that case the next loader still runs.
								if (!SystemConfigManager.getDefault().shallIgnoreCRProblems()) {
									StartUpManager.getDefault().emergencyExit(e);
									return;
								} else {
									Logger.showError(this, new I18NWrapper("Problems loading data (but ignoreProblems flag set)"), e);
								}
							}
						}

						try {
							for (IDataLoader loader : loaders) {

								try {
									long start = new Date().getTime();
									setMsg(loader.getInitDescription());

									loader.initializeData();

									if (PERFORMANCE_TEST)
										System.out.println("Initializing a " + loader.getClass().getSimpleName()
												+ " took " + (new Date().getTime() - start) + " msecs.");

								} catch (CompositeProblemException e) {
									Message problems = e.getProblems();
									// A FATAL problem is handled like a load failure. Lower severities
									// are only logged, and initializing continues.
									if (problems.severity == Message.FATAL) {
										if (policy == null)
											e.printStackTrace();
										if (!SystemConfigManager.getDefault().shallIgnoreCRProblems()) {
											StartUpManager.getDefault().emergencyExit(e);
											return;
										} else {
											Logger.showError(this, new I18NWrapper("Problems loading data (but ignoreProblems flag set)"), e);
										}
									} else {
										Logger.logMessage(problems);
									}
								}
							}

							// ALL_DATA_LOADED is sent from a separate task, after the initialize
							// loop has finished for every loader.
							ExecutionEngine.execute(new Task() {
								@Override
								public void execute() {
									Notifier.notify(IDataLoader.ALL_DATA_LOADED);
									if (isHandlingMultipleUsers())
										cPers.startUpdateProcess();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							if (!SystemConfigManager.getDefault().shallIgnoreCRProblems()) {
								StartUpManager.getDefault().emergencyExit(e);
							}
							Logger.showError(this, new I18NWrapper("Problems loading data (but ignoreProblems flag set)"), e);
						}
					}

				});
	}
	
	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) throws IOException, ApplyChangeRecordException {
		for (IDataLoader loader: loaders) {
			// The first loader that returns a non-null item owns this entry type, so registration
			// order decides.
			IChangeItem result = loader.readChangeRecordEntry(type, in);
			if (result != null)
				return result;
		}
		return null;
	}
	
	public void applyChangeItem(IChangeItem entry, long imageDate) throws ApplyChangeRecordException {
		// Every loader receives every item, not just the loader that read it.
		for (IDataLoader loader: loaders)
			loader.applyChangeItem(entry, imageDate);
	}
	
	public void finalizeChangeRecordReading() {
		for (IDataLoader loader: loaders) {
			 loader.finalizeChangeRecordReading();
		}
	}
	
	
	public String getMetaModel() throws FileNotFoundException {
		return zip.getAsString(RepositoryStructurePolicy.METAMODEL_FILE);
	}

	public String getSections() throws FileNotFoundException {
		return zip.getAsString(RepositoryStructurePolicy.TABLEDESC_SECTIONS_FILE);
	}

	public InputStream getTableData(String typeName) {
		try {
			return zip.getAsInputStream(getTypeFileName(typeName));
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public Stack<String> getTableDescriptionFiles() {
		Stack<String> names = new Stack<String>();
		
		for (String entry : zip.getEntryNames()) {
			// Matching is on the bare suffix without a dot, the same extension that
			// getTableDescription appends.
			if (entry.endsWith(RepositoryStructurePolicy.TABLEDESC_EXTENSION))
				names.push(entry);
		}
		
		return names;
	}
	
	public Stack<String> getReportDescriptionFiles() {
		Stack<String> names = new Stack<String>();
		
		for (String entry : zip.getEntryNames()) {
			if (entry.endsWith(RepositoryStructurePolicy.REPORTDESC_EXTENSION))
				names.push(entry);
		}
		
		return names;
	}

	public String getTableDescription(String name) {
		try {
			return zip.getAsString(FileUtil.appendExtension(name, RepositoryStructurePolicy.TABLEDESC_EXTENSION));
		} catch (IOException e) {
			return null;
		}
	}
	
	public String getReportDescription(String name) {
		try {
			return zip.getAsString(FileUtil.appendExtension(name, RepositoryStructurePolicy.REPORTDESC_EXTENSION));
		} catch (IOException e) {
			return null;
		}
	}
	
	
	public String getVariables() throws FileNotFoundException {
		return zip.getAsString(RepositoryStructurePolicy.VARIABLES_FILE);
	}
	
	public String getParametricFilters() throws FileNotFoundException {
		return zip.getAsString(RepositoryStructurePolicy.PARAM_FILTERS_FILE);
	}
	
	public String getViewFilters() throws FileNotFoundException {
		return zip.getAsString(RepositoryStructurePolicy.VIEW_FILTERS_FILE);
	}
	
	public InputStream getAccessGroupData() throws FileNotFoundException {
		return zip.getAsInputStream(RepositoryStructurePolicy.ACC_ACCESSGROUPS_FILE);
	}
	
	public InputStream getUsersData() throws FileNotFoundException {
		return zip.getAsInputStream(RepositoryStructurePolicy.ACC_USERS_FILE);
	}
	
	public InputStream getRolesData() throws FileNotFoundException {
		return zip.getAsInputStream(RepositoryStructurePolicy.ACC_ROLES_FILE);
	}

	public InputStream getHistoryModifiers() throws FileNotFoundException {
		return zip.getAsInputStream(RepositoryStructurePolicy.MODIFIERS_KEY);
	}

	public InputStream getHistoryCreatesDeletes() throws FileNotFoundException {
		return zip.getAsInputStream(RepositoryStructurePolicy.CREATES_DELETES_KEY);
	}

	public InputStream getHistoryProperties() throws FileNotFoundException {
		return zip.getAsInputStream(RepositoryStructurePolicy.PROP_CHANGES_KEY);
	}

	public InputStream getAdminHistory() throws FileNotFoundException {
		return zip.getAsInputStream(RepositoryStructurePolicy.ADMIN_CHANGES_KEY);
	}
	
	private long getRepositoryStateID() {
		try {
			DataInputStream in = new DataInputStream(zip.getAsInputStream(RepositoryStructurePolicy.TIMESTAMP_KEY));
			return in.readLong();	
		} catch (IOException e) {
			// Without a readable timestamp entry, the current stateId is kept, which is the random
			// value set in initialize.
			return stateId;
		}
	}
	
	public long getIDFileStateID() {
		try (DataInputStream in = new DataInputStream(policy.getStateIdResource().getInputStream())) {
			return in.readLong();
		} catch (IOException e) {
			// -1 marks a state id file that is missing or unreadable.
			return -1;
		}
	}
	
	/**
	 * Returns the version of the repository file. 
	 * 
	 * @return The version number.
	 * @throws InconsistentDataStructureException
	 *         If the file has no version information.
	 */
	
	public int getVersion() throws InconsistentDataStructureException {

		DataInputStream in = null;

		try {
			in = new DataInputStream(zip.getAsInputStream(RepositoryStructurePolicy.TIMESTAMP_KEY));
		} catch (IOException e) {
			throw new InconsistentDataStructureException("No version found, because no zip entry found.");
		}

		try {
			in.readLong();

			int version = in.readInt();

			// -1 is the value setTimeStamp writes when no version provider is set.
			if (version == -1)
				throw new InconsistentDataStructureException("No version set in repository file.");

			return version;

		} catch (IOException e) {
			if (e instanceof EOFException)
				throw new InconsistentDataStructureException("No version set in repository file.");

			throw new InconsistentDataStructureException("No version set in repository file.", e);
		}
	}

	/**
	 * Returns the login mode of the repository file. 
	 * 
	 * @return The login mode.
	 * @throws InconsistentDataStructureException
	 *         If the file has no login mode information.
	 */
	
	public byte getLoginMode() throws InconsistentDataStructureException {

		DataInputStream in = null;

		try {
			in = new DataInputStream(zip.getAsInputStream(RepositoryStructurePolicy.TIMESTAMP_KEY));
		} catch (IOException e) {
			throw new InconsistentDataStructureException("No login mode found, because no zip entry found.");
		}

		try {
			in.readLong();
			in.readInt();

			byte mode = in.readByte();

			// -1 is the value setTimeStamp writes when no login mode provider is set.
			if (mode == -1)
				throw new InconsistentDataStructureException("No login mode set in repository file.");

			return mode;

		} catch (IOException e) {
			if (e instanceof EOFException)
				throw new InconsistentDataStructureException("No login mode set in repository file.");

			throw new InconsistentDataStructureException("No login mode set in repository file.", e);
		}
	}
	
	/**
	 * Accepts a request to save all changes to repository file. The work process is done
	 * in background.
	 * To ensure that there is always a consistent file available even after a save process 
	 * fails, interim files are used (the use_old tag and the .old copy of the repository file)
	 * that are handled wrt to the save process.
	 */
	public synchronized void saveData() {
		if (!saving) {
			// The check and the set of saving happen together inside this synchronized method, so
			// only one background save is queued. doSaveData clears the flag in its finally block.
			saving = true;
			ExecutionEngine.execute(new Task(I18NKeys.saveChanges, true) {
				@Override
				public void execute() {
					doSaveData(this);
				}
			});
		} else {
			Logger.showMessage(I18NKeys.pleaseWaitForSaving);
		}
	}

	/**
	 * The real work process of {@link #saveData()}.
	 */
	public void doSaveData(Task task) {
		boolean doit = Notifier.notify(ABOUT_TO_SAVE).doit;

		ChangeRecord record = null;
		Exception problem = null;

		try {

			if (doit) {

				// In multi-user mode, incoming change-record updates are finished and then blocked
				// before the savers' items are gathered.
				if (isHandlingMultipleUsers()) {
					cPers.waitForUpdateChangeRecords();
					cPers.canUpdate = false;
				}

				record = new ChangeRecord();

				for (IDataSaver saver : savers) {

					try {
						List<? extends IChangeItem> items = saver.getChangeItems();

						if (items != null) {
							for (IChangeItem item : items) {
								record.add(item);
							}
						}
					} catch (Exception e) {
						// A failing saver blocks writing the repository file for the rest of the
						// session and aborts this save.
						UndoService.getDefault().dontSave = true;
						throw new InconsistentDataStructureException("Could not create a change record entry in " + saver.getClass().getSimpleName(), e);
					}
				}

				record.userId = policy.userId;
				// This is -1 when the state id file cannot be read.
				record.state = getIDFileStateID();
				record.date = new Date().getTime();
				// The index is the user id followed by a random int 0..9999, for example "ab" and
				// 1234 give "ab1234".
				record.index = policy.userId + ((int) (Math.random() * 10000)) + "";

				if (isHandlingMultipleUsers())
					cPers.saveChangeRecord(record);

				cPers.addChangeRecord(record);
				
				commitChanges(record);
				
				doSaveWhenSingleUser(task);
			}
			
			Notifier.notify(IDataSaver.ALL_DATA_SAVED);
		} catch (Exception e) {
			Logger.showError(this, I18NKeys.saveProblem, e);
			problem = e;
		} finally {
			// This runs even when no record was built (record is null when ABOUT_TO_SAVE was
			// vetoed), and it receives any exception raised during the save.
			xPers.saveChangeRecord(record, problem);
			UndoService.getDefault().undoListChanged(true);
			saving = false;
		}
	}

	public boolean isDirty() {
		for (IDataSaver saver : savers) {
			if (saver.isDirty())
				return true;
		}
		return false;
	}
	
	public void writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
		for (IDataSaver saver: savers) {
			// The first saver that returns true has written the item, and later savers are not
			// asked.
			if (saver.writeChangeItem(item, out))
				return;
		}
	}

	public void commitChanges(ChangeRecord record) {
		for (IDataSaver saver : savers) {
			saver.commitChanges(record);
		}
	}
	
	/**
	 * Saves all data in repositoryfile.
	 * 
	 * @throws Exception
	 */
	private synchronized void doSaveWhenSingleUser(Task task) throws Exception {

		// A null handler and the single-session mode count as single user. In multi-user mode with
		// other sessions online, records are only added through cPers and the zip is not written here.
		if (!isHandlingMultipleUsers() || multiUserHandler.isSingleUser()) {

			if (UndoService.getDefault().dontSave)
				return;

			if (task != null) {
				task.resetProgress();
				task.setMsg(I18NKeys.saveAllData);
			}

			// Renaming the repository file and the contributor files to .old comes before any new
			// data is written, and the use_old tag is written last inside that step. A crash at
			// any point up to the deletion of the tag therefore leaves a complete .old set that
			// getAppJcmrResource picks up on the next start.
			copyInterimFilesToOld();

			saveContributedData();

			writeZipFile();

			deleteInterimFiles();

			cPers.checkForChangeRecords(true);
		}
	}
	
	/**
	 * Let IDataSavers that contribute to the repository write their data.
	 */
	public void saveContributedData() throws InconsistentDataStructureException {
		for (IDataSaver saver: savers) {
			if (saver instanceof IInterimFileContributor) {
				try {
					((IInterimFileContributor) saver).saveData();
				}
				catch (Exception e) {
					throw new InconsistentDataStructureException("Problems saving data in " + saver.getClass().getSimpleName(), e);
				}
			}
		}
	}
	
	private void copyInterimFilesToOld() throws IOException {
		// After a save that did not finish, the .old set is kept until a save succeeds.
		if (policy.getUseOldTagResource().exists())
			return;
		copyResourceToOld(policy.getAppJcmrResource(false));
		for (IInterimFileContributor ifc : interimFileContributors) {
			List<Resource> filesToCopy = ifc.getFilesToCopy();

			if (filesToCopy != null) {
				for (Resource rs : filesToCopy)
					copyResourceToOld(rs);
			}
		}

		// The tag is written only after every rename has succeeded. If a rename fails, the tag is
		// absent and the main file is missing, and getAppJcmrResource then falls back to the .old
		// file through its else branch.
		policy.getUseOldTagResource().write(new Date().toString() + policy.userId);
	}

	
	/**
	 * Called to write the actual zip file and the state id file. If the size check
	 * vetoes, {@code UndoService.dontSave} is set and nothing is written.
	 * 
	 * @throws IOException
	 */
	public void writeZipFile() throws IOException {
		
		// An empty zip writes nothing and leaves the final-dirty flags set.
		if (zip.isEmpty())
			return;

		// The timestamp must be set before getBytes, otherwise the written zip would carry the
		// previous stateId and version.
		setTimeStamp();
		
		byte[] bytes = zip.getBytes();

		UndoService.getDefault().dontSave = !Notifier.notify(SIZE_CHECK, bytes.length).doit;

		if (!UndoService.getDefault().dontSave) {
			try (OutputStream out = policy.getAppJcmrResource(true).getOutputStream()) {
				out.write(bytes);
			}

			// ID file
			try (DataOutputStream stateOut = new DataOutputStream(policy.getStateIdResource().getOutputStream())) {
				stateOut.writeLong(stateId);
				stateOut.writeUTF(policy.userId);
			}
		}
		
		// Final-dirty flags are reset even when the size check vetoed the write, so a vetoed
		// close-time save is not retried by checkAndReconcile.
		for (IDataSaver saver: savers)
			saver.resetFinalDirty();
				
	}
	
	private void deleteInterimFiles() {
		// The tag is removed before the .old files. Once it is gone, loading prefers the freshly
		// written main file again, even if deleting the .old files fails below.
		Resource useOldTag = policy.getUseOldTagResource();
		try {
			useOldTag.delete();
		} catch (IOException e) {
			Logger.logInternalError(this, "Cannot delete USE_OLD_TAG", e);
		}
		

		try {
			Resource rs = policy.getAppJcmrResource(false);
			// Without a new file (the size check vetoed it), the .old file is the repository, which
			// getAppJcmrResource falls back to.
			if (rs.exists())
				deleteResource(new Resource(rs.host, rs.path + "." + RepositoryStructurePolicy.OLD));
		} catch (IOException e) {
			Logger.logInternalError(this, "Problem deleting .old repository file", e);
		}
		
		for (IInterimFileContributor ifc : interimFileContributors) {
			List<Resource> filesToCopy = ifc.getFilesToCopy();
			if (filesToCopy != null) {
				for (Resource rsc : filesToCopy)
					deleteResource(new Resource(rsc.host, rsc.path + "." + RepositoryStructurePolicy.OLD));
			}


			List<Resource> filesToDelete = ifc.getFilesToDelete();
			if (filesToDelete != null) {
				for (Resource rsd : filesToDelete)
					deleteResource(rsd);
			}
		}
		
		// Change-record index files are removed only in single-user mode, after their changes have
		// been merged into the written zip.
		if (multiUserHandler == null || multiUserHandler.isSingleUser()) {
			List<Resource> changesIndexes = null;
			if (cPers != null)
				try {
					changesIndexes = cPers.getChangesIndexes();
				} catch (IOException e) {
					Logger.logInternalError(this, "Cannot get changeRecord indexes.", e);
				}
			if (changesIndexes != null)
				for (Resource file : changesIndexes)
					deleteResource(file);
		}
	}
	
	private void copyResourceToOld(Resource rs) throws IOException {
		// This renames rather than copies, so the original name no longer exists afterwards. A
		// missing source is skipped silently, for example on the first save of a new repository.
		if (rs.exists())
			rs.rename(FileUtil.getFileNameWithExtension(rs.path)
					+ "." + RepositoryStructurePolicy.OLD);
	}
	
	private void deleteResource(Resource rs) {
		try {
			rs.delete();
		} catch (IOException e) {
			Logger.logInternalError(this, "Cannot delete file: " + rs, e);
		}
	}

	public void setTableDescription(byte[] data, String name) {
		zip.setEntry(FileUtil.appendExtension(name, RepositoryStructurePolicy.TABLEDESC_EXTENSION), data);
	}
	
	public void setReportDescription(byte[] data, String name) {
		zip.setEntry(FileUtil.appendExtension(name, RepositoryStructurePolicy.REPORTDESC_EXTENSION), data);
	}
	
	public void deleteViewDescription(String fileName) {
		zip.deleteEntry(fileName);
	}
	
	public void setMetaModel(byte[] data) {
		zip.setEntry(RepositoryStructurePolicy.METAMODEL_FILE, data);
	}

	public void setSections(byte[] data, long lastModified) {
		zip.setEntry(RepositoryStructurePolicy.TABLEDESC_SECTIONS_FILE, data);
		
    	// 0 keeps the date that setEntry gave the entry.
    	if (lastModified != 0) 
    		adaptModificationDate(RepositoryStructurePolicy.TABLEDESC_SECTIONS_FILE, lastModified);
	}
	
	public void setTableData(String typeName, byte[] data) {
		zip.setEntry(getTypeFileName(typeName), data);
	}
	
	public void deleteTableData(String typeName) {
		zip.deleteEntry(getTypeFileName(typeName));
	}
	
	private String getTypeFileName(String typeName) {
		return FileUtil.appendExtension(FileUtil.adaptName(typeName), RepositoryStructurePolicy.DATAFILE_EXTENSION);
	}

	public void setVariables(byte[] data, long lastModified) {
		zip.setEntry(RepositoryStructurePolicy.VARIABLES_FILE, data);
		
    	if (lastModified != 0) 
    		adaptModificationDate(RepositoryStructurePolicy.VARIABLES_FILE, lastModified);
	}
	
	public void setParametricFilters(byte[] data, long lastModified) {
		zip.setEntry(RepositoryStructurePolicy.PARAM_FILTERS_FILE, data);
		
    	if (lastModified != 0) 
    		adaptModificationDate(RepositoryStructurePolicy.PARAM_FILTERS_FILE, lastModified);
	}
	
	public void setViewFilters(byte[] data) {
		zip.setEntry(RepositoryStructurePolicy.VIEW_FILTERS_FILE, data);
	}
	
	public void setAccessGroupData(byte[] data, long lastModified) {
		zip.setEntry(RepositoryStructurePolicy.ACC_ACCESSGROUPS_FILE, data);
		
    	if (lastModified != 0) 
    		adaptModificationDate(RepositoryStructurePolicy.ACC_ACCESSGROUPS_FILE, lastModified);
	}
	
	public void setUsersData(byte[] data, long lastModified) {
		zip.setEntry(RepositoryStructurePolicy.ACC_USERS_FILE, data);
		
    	if (lastModified != 0) 
    		adaptModificationDate(RepositoryStructurePolicy.ACC_USERS_FILE, lastModified);
	}
	
	public void setRolesData(byte[] data, long lastModified) {
		zip.setEntry(RepositoryStructurePolicy.ACC_ROLES_FILE, data);
		
    	if (lastModified != 0) 
    		adaptModificationDate(RepositoryStructurePolicy.ACC_ROLES_FILE, lastModified);
	}
	
	public void adaptModificationDate(String name, long date) {
		zip.setModificationDate(name, date);
	}

	public void setHistoryModifiers(byte[] data) {
		zip.setEntry(RepositoryStructurePolicy.MODIFIERS_KEY, data);
	}
	
	public void setHistoryCreatesDeletes(byte[] data) {
		zip.setEntry(RepositoryStructurePolicy.CREATES_DELETES_KEY, data);
	}

	public void setHistoryProperties(byte[] data) {
		zip.setEntry(RepositoryStructurePolicy.PROP_CHANGES_KEY, data);
	}

	public void setAdminHistory(byte[] data) {
		zip.setEntry(RepositoryStructurePolicy.ADMIN_CHANGES_KEY, data);
	}
	
	/**
	 * Creates and stores the time stamp that is added to the repository file. Currently, this
	 * entry consists of three informations: the state id (random number), the version no and
	 * the login mode. The loading algorithm checks for the version.
	 */
	private void setTimeStamp() {
		// The layout of the timestamp entry is long stateId, int version, byte login mode.
		// getRepositoryStateID, getVersion and getLoginMode read these fields in the same order,
		// so the three must change together. A missing provider writes -1, which getVersion and
		// getLoginMode reject.
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream out =  new DataOutputStream(bs);
		try {
			// Math.random()*1E06 truncated to long yields 0..999999. The new id is stored in the
			// entry, and writeZipFile also writes it to the state id file, so both carry the same
			// value after a save.
			stateId = (long) (Math.random()*1E06);
			out.writeLong(stateId);
			out.writeInt(versionProvider != null ? versionProvider.getVersion() : -1);
			out.writeByte(loginModeProvider != null ? loginModeProvider.getLoginMode() : -1);
			out.close();
		} catch (IOException e) {
			// not expected
		} 
		
		zip.setEntry(RepositoryStructurePolicy.TIMESTAMP_KEY, bs.toByteArray());
	}
}
