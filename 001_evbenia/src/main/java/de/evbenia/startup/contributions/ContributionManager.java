package de.evbenia.startup.contributions;

import de.evbenia.core.activities.IActivityProvider;
import de.evbenia.core.commands.CommandDistributor;
import de.evbenia.core.commands.CommandType;
import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.services.IAboutToCloseHandler;
import de.evbenia.core.services.IApplicationService;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.InternalError;
import de.evbenia.core.utils.MapOfLists;
import de.evbenia.runtime.bundle.Bundle;
import de.evbenia.runtime.bundle.BundleActivator;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.contributions.internal.ApplicationContentMemento;
import de.evbenia.startup.contributions.internal.CommandContribution;
import de.evbenia.startup.contributions.internal.KeyContribution;
import de.evbenia.startup.contributions.internal.ServiceContribution;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * reads and merges contributions
 *
 */
public class ContributionManager implements BundleActivator {

	/**
	 * singleton support
	 */
	private static ContributionManager singleton = null;

	/**
	 * the bundle holding this singleton
	 */
	public static Bundle bundleContext = null;

	/**
	 * optional filter: if set, only bundles with these names are read
	 */
	public static List<String> bundleNames = null;
	
	private static final boolean DEBUG = false;

	/**
	 * file name of contributions
	 */
	private static final String CONTRIBUTION_XML = "contribution.xml";

	/**
	 * Receives the restart flag of an emergency close. Only one listener is held at a time.
	 */
	public interface IErrorListener {
		public void emergencyClose(boolean restart);
	}

	/**
	 * identifier of the top most entry
	 */
	private static final String TOP_REF = "top";

	/**
	 * collect contributions from involved bundles
	 */
	private ApplicationContent content = new ApplicationContent();

	/**
	 * bind CommandType instances to contributions
	 * 
	 * commands are defined separately (may be contributed in other files). If
	 * the commandId declared in a menu entry is not yet known, the entry is
	 * kept here under its commandId and gets its command as soon as the
	 * command is contributed.
	 */
	final MapOfLists<String, EntryDescription> entryMapping = new MapOfLists<String, EntryDescription>();

	/**
	 * same for iconBars
	 */
	private final MapOfLists<String, IconDescription> iconMapping = new MapOfLists<String, IconDescription>();

	/**
	 * same for keys
	 */
	private final MapOfLists<String, KeyContribution> keyMapping = new MapOfLists<String, KeyContribution>();

	/**
	 * save command mapping refId to command type
	 */
	private final Map<String, CommandType> commandMapping = new HashMap<String, CommandType>();

	/**
	 * contributed views (cached)
	 */
	public final Map<String, ViewContribution> views = new HashMap<String, ViewContribution>();

	/**
	 * contributed dialogs (cached)
	 */
	public final Map<String, DialogContribution> dialogs = new HashMap<String, DialogContribution>();

	/**
	 * contributed services, instantiated on the first start
	 */
	private List<IApplicationService> services;

	/**
	 * status of every bundle (registered, no contribution found or system
	 * bundle, i.e. it does not start with "de.evbenia")
	 */
	public List<String> contributionNames = new ArrayList<String>();

	/**
	 * set if the ui should not be anymore updated. It has been closed or be
	 * about to close
	 */
	public volatile boolean stopping = false;

	/**
	 * listen for messages that cannot be sent to users because an internal
	 * error leaded to restart (e.g. invalid license)
	 */
	IErrorListener errorListener;

	/**
	 * create unique ContributionManager instance
	 */
	public ContributionManager() {
		super();

		// Only one instance per VM: a second construction throws. getDefault and emergencyClose
		// depend on this single registered instance.
		if (singleton != null) {
			throw new InternalError(
					"try to create more than one ContributionManager instances in one VM");
		}
		singleton = this;
	}

	/**
	 * get the default one
	 */
	public static ContributionManager getDefault() {
		// Throws instead of returning null, so callers fail early if used before construction.
		if (singleton != null) {
			return singleton;
		} else {
			throw new InternalError(
					"try to get ContributionManager before it was created");
		}
	}

	/**
	 * Store bundle, see BundleActivator
	 */
	public void start(Bundle context) {
		// Stored statically. collectContributions and printContributions return early while this
		// is null.
		bundleContext = context;

	}

	/**
	 * Start the contributed services. Mandatory services are started
	 * directly, the others as background tasks.
	 */
	public void startServices(final boolean mandatory) {
		// The services are created once, on the first call, from content.services.
		// collectContributions must therefore run before the first call, or the list stays empty
		// for good.
		if (services == null) {
			services = new ArrayList<>();
			for (final ServiceContribution contrib : content.services) {
				services.add(loadService(contrib.bundle, contrib.clazz));
			}
		}
		for (IApplicationService service : services) {
			// Each call starts only the services whose isMandatory matches the flag. The manager
			// keeps no record of which services have already started.
			if (mandatory == service.isMandatory()) {
				if (mandatory) {
					startService(service);
				} else {
					// Non-mandatory services start as ExecutionEngine tasks, so this method
					// returns before they have started.
					ExecutionEngine.execute(new Task() {
						public void execute() {
							startService(service);
						}
					});
				}
			}
		}
	}

	private void startService(IApplicationService service) {
		// Checked when the start actually runs, so tasks queued before a close do not start a
		// service afterwards.
		if (stopping) {
			return;
		}
		try {
			Logger.debug(this, "starting service: "
					+ service.getClass().getSimpleName());
			service.start();
		} catch (Throwable e) {
			// A RestartException is passed on unchanged so its restart flag and message survive.
			// Any other Throwable, Errors included, is logged and wrapped with a message naming
			// the service class.
			if (e instanceof RestartException) {
				emergencyClose((RestartException) e);
			} else {
				Logger.logInternalError(this,
						"Unexpected problem starting service: "
								+ service.getClass().getSimpleName(), e);
				emergencyClose(new RestartException(new I18NMessage(
						I18NKeys.startServiceProblem, service.getClass()
								.getSimpleName()), e));
			}
		}
	}

	/**
	 * if one instance needs to know that shutdown may be near (e.g. to store
	 * preferences, such a service needs to implement IAboutToCloseHandler
	 */
	public void aboutToClose() {
		// Does nothing before the first startServices call.
		if (services != null) {
			for (IApplicationService service : services) {
				if (service instanceof IAboutToCloseHandler) {
					((IAboutToCloseHandler) service).aboutToClose();
				}
			}
		}
	}

	/**
	 * stop all contributed instances. @see BundleActivator
	 */
	public void stop() {
		// Set before the services are stopped, so background starts that are still queued are
		// skipped.
		stopping = true;
		if (services != null) {
			for (IApplicationService service : services) {
				service.stop();
			}
		}
	}

	/**
	 * emergency close: stop ui updates, suppress saving of undo data and
	 * inform the user and the error listener
	 * 
	 * @param e
	 *            the exception occurred
	 */
	public void emergencyClose(Exception e) {

		RestartException re;
		// Any other exception is wrapped with the generic emergencyClose message and restart left
		// to RestartException's default.
		if (e instanceof RestartException) {
			re = (RestartException) e;
		} else {
			re = new RestartException(I18NKeys.emergencyClose, e);
		}

		II18nMsg msg = re.getI18nMessage();

		// Set first, so service starts that run after this point are skipped.
		getDefault().stopping = true; // no more update of UI

		// Keeps undo data from being written during the forced close.
		UndoService.getDefault().dontSave = true;

		// The user is shown the message only when no restart follows and a message exists.
		if (!re.restart) {
			if (msg != null) {
				Logger.showEmergencyClose(this, msg, re.getCause());
			}
		}
		if (errorListener != null) {
			errorListener.emergencyClose(re.restart);
		}
	}

	/**
	 * register a listener
	 * 
	 * @param listener
	 */
	public void addErrorListener(IErrorListener listener) {
		// Replaces any previously registered listener.
		this.errorListener = listener;
	}

	/**
	 * print the contribution files of all application bundles
	 * 
	 */
	public void printContributions() {
		if (bundleContext == null) {
			System.out.println("BundleContext not yet available.");
			return;
		}
		Bundle[] list = bundleContext.getBundles();
		for (Bundle itBundle : list) {

			// Only the name prefix is checked here; the bundleNames filter is not applied.
			if (itBundle.getSymbolicName().startsWith("de.evbenia")) {

				InputStream in = itBundle.getInputStream(CONTRIBUTION_XML,
						false);

				System.out.println("contribution for "
						+ itBundle.getSymbolicName());
				try {
					if (in != null) {
						System.out.println(FileUtil.read(in));

					}
				} catch (IOException e) {
					System.out.println(e.toString());
				}
				System.out.println("--------------------------------------------");
			}
		}
	}

	/**
	 * iterate through contribution and collect in application contents
	 * 
	 */
	public void collectContributions() {

		// Logs and returns without merging, so content stays empty.
		if (bundleContext == null) {
			Logger.logInternalError(this, "BundleContext not available.", null);
			return;
		}

		List<ApplicationContent> contribs = new ArrayList<>();
		for (Bundle itBundle : bundleContext.getBundles()) {

			String bundleName = itBundle.getSymbolicName();

			// A null bundleNames admits every "de.evbenia" bundle. Bundles excluded by the filter
			// are also listed as "system bundle".
			if (bundleName.startsWith("de.evbenia")&& (bundleNames == null ? true : bundleNames.contains(bundleName))) {
				InputStream in = itBundle.getInputStream(CONTRIBUTION_XML,
						false);

				// A bundle without a contribution file is not an error.
				if (in == null) {
					contributionNames.add(bundleName + " no contribution found");
				} else {
					try {
						ApplicationContent c = (ApplicationContent) ApplicationContentMemento
								.getDefault().loadAndInstantiate(in);
						c.bundle = itBundle;
						contribs.add(c);
						contributionNames.add(bundleName + " registered");
					} catch (IOException e) {
						Logger.logInternalError(this,
								"problem loading contribution file", e);
					}
				}
			} else {
				contributionNames.add(bundleName + " system bundle");
			}
		}
		// Merge order decides placement. A refId anchor must already be merged, or the item is
		// appended at the end. For views and dialogs, a later duplicate id replaces an earlier
		// one.
		Collections.sort(contribs); // sort before merging
		for (ApplicationContent c : contribs) {
			merge(c);
		}

	}

	/**
	 * get the top level menus
	 * 
	 * @return top level menu (e.g. File, Edit, ...)
	 */
	public MenuContribution[] getMenus() {
		// The array is new, but its elements are the live merged objects.
		return this.content.menus.toArray(new MenuContribution[this.content.menus
				.size()]);
	}

	/**
	 * get the icon bars
	 * 
	 * @return the merged icon bars
	 */
	public IconBarContribution[] getIconbars() {
		return this.content.iconbars.toArray(new IconBarContribution[this.content.iconbars
				.size()]);
	}

	/**
	 * get view by id (binding)
	 * 
	 * @param id
	 * @return null if not found
	 */
	public ViewContribution getView(String id) {
		return views.get(id);
	}

	/**
	 * get a certain contribution by its id
	 * 
	 * @param id
	 * @return null if not found
	 */
	public DialogContribution getDialog(String id) {
		return dialogs.get(id);
	}

	/**
	 * @return the collected contributions
	 */
	public ApplicationContent getContent() {
		return this.content;
	}

	/**
	 * merge a single bundle contribution into the collected content
	 * 
	 * @param c
	 *            the contribution of one bundle
	 */
	void merge(ApplicationContent c) {

		/*
		 * MENUS
		 */
		for (MenuContribution m : c.menus) {

			String oldRefId = null;

			if (m.refId != null) {
				oldRefId = m.refId;
			}

			MenuContribution cMenu = null;

			// The reserved id "top" is always reported as present, so a refId of "top" takes the
			// insert branch even when the list is empty.
			if (!containsMenu(content.menus, m.id)) {
				// no menu existing, create or insert it
				if (oldRefId != null && containsMenu(content.menus, oldRefId)) {
					int pos = indexOfMenu(content.menus, oldRefId);
					// indexOfMenu returns -1 for "top", so "top" is handled separately. Example:
					// [File, Edit] with refId "File" inserts at 1, giving [File, New, Edit].
					if (TOP_REF.equals(oldRefId)) {
						content.menus.add(0, m);
					} else {
						content.menus.add(pos + 1, m); // after refId
					}
				} else {
					// An unknown or missing refId appends at the end.
					content.menus.add(m);

				}

				cMenu = m;

			} else {
				// For an id that already exists, this bundle's entries go into the stored menu and
				// its own refId is ignored.
				cMenu = getMenu(content.menus, m.id);
			}

			// A provider from a later bundle replaces an earlier one.
			if (m.clazz != null) {
				cMenu.entryProvider = loadMenuProvider(c.bundle, m.clazz);
			}

			fillMenuEntries(c, m.entries, cMenu.entries);

			oldRefId = m.id;
		}

		/*
		 * ICONBARS
		 */

		for (IconBarContribution iconBar : c.iconbars) {

			String oldRefId = null;
			if (iconBar.refId != null) {
				oldRefId = iconBar.refId;
			}

			IconBarContribution cBar = null;
			if (!containsIconbar(content.iconbars, iconBar.id)) {
				// no iconbar existing, create or insert it
				if (oldRefId != null
						&& containsIconbar(content.iconbars, oldRefId)) {
					int pos = indexOfIconbar(content.iconbars, oldRefId);
					if (TOP_REF.equals(oldRefId))
						content.iconbars.add(0, iconBar);
					else
						content.iconbars.add(pos + 1, iconBar); // after refId
				} else {
					content.iconbars.add(iconBar);
				}
				cBar = iconBar;
			} else {
				cBar = getIconbar(content.iconbars, iconBar.id);
			}

			for (IconDescription m : iconBar.icons) {

				String oldRefId2 = null;
				if (m.refId != null) {
					oldRefId2 = m.refId;
				}

				IconDescription cIcon = null;

				// Icons are placed by the same rules as menus, but within their own bar.
				if (!containsIcon(cBar.icons, m.id)) {
					// no icon existing, create or insert it
					if (oldRefId2 != null && containsIcon(cBar.icons, oldRefId2)) {
						int pos = indexOfIcon(cBar.icons, oldRefId2);
						if (TOP_REF.equals(oldRefId2))
							cBar.icons.add(0, m);
						else
							cBar.icons.add(pos + 1, m); // after refId
					} else {
						cBar.icons.add(m);
					}
					cIcon = m;
				} else {
					cIcon = getIcon(cBar.icons, m.id);
				}

				if (m.clazz != null) {

					/*
					 * LOAD and check
					 */
					cIcon.entryProvider = loadMenuProvider(c.bundle, m.clazz);
				}

				// COMMANDS

				CommandType command = commandMapping.get(cIcon.commandId);
				if (command != null) {
					cIcon.command = command;
				} else {
					iconMapping.getList(cIcon.commandId).add(cIcon);
				}

				oldRefId2 = m.id;
			}

			oldRefId = iconBar.id;
		}

		/*
		 * COMMANDS
		 */

		for (CommandContribution command : c.commands) {
			// Menus and icon bars are merged before commands, so entries pointing at this bundle's
			// own commands are first parked and then bound here. A load failure throws out of
			// collectContributions.
			CommandType commandType = loadCommand(c.bundle, command.type);
			// A later command with the same id replaces this mapping. The waiting lists are never
			// cleared, so they are rebound and their keys added again.
			commandMapping.put(command.id, commandType);

			// update menu and icon entries
			List<EntryDescription> entries = entryMapping.getElements(command.id);
			// Null when nothing is waiting for this id.
			if (entries != null) {
				for (EntryDescription entry : entries) {
					entry.command = commandType;
				}
			}

			List<IconDescription> icons = iconMapping.getElements(command.id);
			if (icons != null) {
				for (IconDescription entry : icons) {
					entry.command = commandType;
				}
			}

			// update the keys
			List<KeyContribution> keys = keyMapping.getElements(command.id);
			if (keys != null) {
				for (KeyContribution key : keys) {
					CommandDistributor.addKeyBinding(key.key, commandType);
				}
			}
		}

		/*
		 * VIEWS 
		 */
		for (ViewContribution view : c.views) {

			// The bundle back link is set here because it is not read from the file.
			view.bundle = c.bundle; // set back link
			views.put(view.id, view);
		}

		/*
		 * DIALOGS
		 */
		for (DialogContribution dialog : c.dialogs) {

			dialog.bundle = c.bundle; // set back link
			dialogs.put(dialog.id, dialog);
		}

		/*
		 * SERVICES
		 */

		for (ServiceContribution service : c.services) {

			service.bundle = c.bundle; // set back link
			// Only collected here; instances are created in startServices.
			content.services.add(service);
		}

		/*
		 * EXTENSION POINT COMPONENTS
		 */

		for (ComponentContribution component : c.components) {

			component.bundle = c.bundle; // set back link
			content.components.add(component);
		}

		/*
		 * KEYS
		 */

		for (KeyContribution key : c.keys) {

			content.keys.add(key);
			// Commands of this bundle are already merged, so its own keys bind at once; the rest
			// wait in keyMapping.
			CommandType command = commandMapping.get(key.commandId);
			if (command != null) {
				CommandDistributor.addKeyBinding(key.key, command);
			} else {
				keyMapping.getList(key.commandId).add(key);
			}

		}

	}

	/**
	 * fill menu entries from a collected contribution.
	 * 
	 * @param contribution
	 *            the contribution files
	 * @param mEntries
	 *            the entries to insert
	 * @param cEntries
	 *            the entries in the core application
	 */
	private void fillMenuEntries(ApplicationContent contribution,
			List<EntryDescription> mEntries, List<EntryDescription> cEntries) {

		// Carried across iterations: an entry without a refId goes after the last newly inserted
		// entry. Example: A with refId "save" and B without one gives save, A, B.
		String oldRefId2 = null;

		for (EntryDescription m : mEntries) {

			if (m.refId != null) {
				oldRefId2 = m.refId;
			}

			EntryDescription cEntry = null;
			// An existing entry does not update oldRefId2. The entry stored first keeps its
			// commandId.
			if (!containsEntry(cEntries, m.id)) {
				// no menu entry, create or insert it
				if (oldRefId2 != null && containsEntry(cEntries, oldRefId2)) {
					int pos = indexOfEntry(cEntries, oldRefId2);
					// indexOfEntry returns -1 for "top", hence the explicit insert at 0.
					if (TOP_REF.equals(oldRefId2))
						cEntries.add(0, m);
					else
						cEntries.add(pos + 1, m); // after refId
				} else {
					cEntries.add(m);
				}
				cEntry = m;
				oldRefId2 = m.id;
			} else {
				cEntry = getEntry(cEntries, m.id);
			}

			if (m.clazz != null) {
				cEntry.entryProvider = loadMenuProvider(contribution.bundle, m.clazz);
			}

			// Sub entries merge recursively into the stored entry's list, as deep as the file
			// nests them.
			if (!m.entries.isEmpty()) {
				fillMenuEntries(contribution, m.entries, cEntry.entries);
			}

			// COMMANDS
			CommandType command = commandMapping.get(cEntry.commandId);
			if (command != null) {
				cEntry.command = command;
			} else {
				entryMapping.getList(cEntry.commandId).add(cEntry);
			}
		}
	}

	/**
	 * test if a list of MenuContribution already contains an element with
	 * identifier id
	 * 
	 * @param menus
	 *            list of menu contributions
	 * @param id
	 *            identifier of the contribution
	 * @return true, if element with id already exists
	 */
	private boolean containsMenu(List<MenuContribution> menus, String id) {
		// "top" counts as always present so that it can serve as an anchor. The indexOf and get
		// methods do not know it.
		if (TOP_REF.equals(id)) {
			return true;
		}

		for (Iterator<MenuContribution> iterator = menus.iterator(); iterator
				.hasNext();) {
			MenuContribution item = iterator.next();

			if (item.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * test if a list of IconbarContribution already contains an element with
	 * identifier id
	 * 
	 * @param bars
	 *            list of iconbar contributions
	 * @param id
	 *            identifier of the contribution
	 * @return true, if element with id already exists
	 */
	private boolean containsIconbar(List<IconBarContribution> bars, String id) {
		if (TOP_REF.equals(id)) {
			return true;
		}

		for (Iterator<IconBarContribution> iterator = bars.iterator(); iterator
				.hasNext();) {
			IconBarContribution item = iterator.next();

			if (item.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * get the index of the menu with identifier id
	 * 
	 * @param menus
	 *            list of menu contributions
	 * @param id
	 *            identifier of the contribution
	 * @return index of the element with id, else -1
	 */
	private int indexOfMenu(List<MenuContribution> menus, String id) {

		// Returns -1 for "top"; callers check for "top" before using the index.
		for (int i = 0; i < menus.size(); i++) {
			MenuContribution item = menus.get(i);

			if (item.id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * get the index of the iconbar with identifier id
	 * 
	 * @param bars
	 *            list of iconbar contributions
	 * @param id
	 *            identifier of the contribution
	 * @return index of the element with id, else -1
	 */
	private int indexOfIconbar(List<IconBarContribution> bars, String id) {

		for (int i = 0; i < bars.size(); i++) {
			IconBarContribution item = bars.get(i);

			if (item.id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * get a two level menu by its id
	 * 
	 * @param menus
	 *            list of two level menus
	 * @param id
	 *            identifier
	 * @return element with given identifier or null if not found
	 */
	private MenuContribution getMenu(List<MenuContribution> menus, String id) {
		// Called only after containsMenu has found the id.
		for (Iterator<MenuContribution> iterator = menus.iterator(); iterator
				.hasNext();) {
			MenuContribution item = iterator.next();

			if (item.id.equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * get an iconbar by its id
	 * 
	 * @param bars
	 *            list of iconbars
	 * @param id
	 *            identifier
	 * @return element with given identifier or null if not found
	 */
	private IconBarContribution getIconbar(List<IconBarContribution> bars,
			String id) {
		for (Iterator<IconBarContribution> iterator = bars.iterator(); iterator
				.hasNext();) {
			IconBarContribution item = iterator.next();

			if (item.id.equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * test if a certain id already exists in a set of entries
	 * 
	 * @param entries
	 *            list of menu entries
	 * @param id
	 *            identifier of the contribution
	 * @return true, if element with id already exists
	 */
	private boolean containsEntry(List<EntryDescription> entries, String id) {
		if (TOP_REF.equals(id)) {
			return true;
		}

		for (Iterator<EntryDescription> iterator = entries.iterator(); iterator
				.hasNext();) {
			EntryDescription item = iterator.next();

			if (item.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * test if a certain id is contained in a list of icons
	 * 
	 * @param icons
	 * @param id
	 * @return true, if element with id already exists
	 */
	private boolean containsIcon(List<IconDescription> icons, String id) {
		if (TOP_REF.equals(id)) {
			return true;
		}

		for (Iterator<IconDescription> iterator = icons.iterator(); iterator
				.hasNext();) {
			IconDescription item = iterator.next();

			if (item.id.equals(id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * get the index of a certain entry id in a set of entries
	 * 
	 * @param entries
	 *            list of menu entries
	 * @param id
	 *            identifier of the contribution
	 * @return index of element with id already exists in group, else -1
	 */
	private int indexOfEntry(List<EntryDescription> entries, String id) {

		for (int i = 0; i < entries.size(); i++) {
			EntryDescription item = entries.get(i);

			if (item.id.equals(id)) {
				return i;
			}
		}
		return -1;

	}

	/**
	 * get the index of a certain icon id in a list of icons
	 * 
	 * @param icons
	 * @param id
	 * @return index of the element with id, else -1
	 */
	private int indexOfIcon(List<IconDescription> icons, String id) {
		for (int i = 0; i < icons.size(); i++) {
			IconDescription item = icons.get(i);

			if (item.id.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * get an entry from a group
	 */
	private EntryDescription getEntry(List<EntryDescription> entries, String id) {
		for (Iterator<EntryDescription> iterator = entries.iterator(); iterator
				.hasNext();) {
			EntryDescription item = iterator.next();

			if (item.id.equals(id)) {
				return item;
			}
		}
		return null;
	}

	private IconDescription getIcon(List<IconDescription> icons, String id) {
		for (Iterator<IconDescription> iterator = icons.iterator(); iterator
				.hasNext();) {
			IconDescription item = iterator.next();

			if (item.id.equals(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * load a command from a static field, given as "class:field"
	 * 
	 * @param bundle
	 * @param c
	 * @return the command type
	 */
	private CommandType loadCommand(Bundle bundle, String c) {
		// Format "class:field", e.g. "a.b.Cmds:OPEN" reads the public static field OPEN of
		// a.b.Cmds. A missing colon fails inside the try and becomes an InternalError.
		String[] t = c.split(":");
		final Class<?> clazz;
		final Field field;

		try {
			// Class.forName uses this class's loader; the bundle only appears in the error
			// message.
			clazz = Class.forName(t[0]);
			field = clazz.getField(t[1]);
			return (CommandType) field.get(clazz);
		} catch (Throwable e) {
			throw new InternalError("Cannot load contributed command type: "
					+ c + " from bundle: " + bundle + " " + e.toString());
		}
	}

	/**
	 * load a class and return the provider instance
	 * 
	 * @param bundle
	 * @param qName
	 * @return the provider instance
	 */
	private IActivityProvider loadMenuProvider(Bundle bundle, String qName) {
		// A class that does not implement the interface fails with a ClassCastException, not an
		// InternalError.
		return (IActivityProvider) loadClass(bundle, qName);
	}

	/**
	 * load a class and return the service instance
	 * 
	 * @param bundle
	 * @param qName
	 * @return the service instance
	 */
	private IApplicationService loadService(Bundle bundle, String qName) {
		return (IApplicationService) loadClass(bundle, qName);
	}

	/**
	 * load a class and return a new instance of it
	 * 
	 * @param bundle
	 * @param qName
	 * @return the new instance
	 */
	public Object loadClass(Bundle bundle, String qName) {
		final Class<?> clazz;
		try {

			// Class.forName uses this class's loader, not the bundle's.
			clazz = Class.forName(qName);
		} catch (Throwable e) {
			InternalError ie = new InternalError(
					"Cannot find contributed class: " + qName
							+ " in component: " + bundle.getSymbolicName());
			// The stack trace is cleared, so only the message naming the class and bundle is
			// reported.
			ie.setStackTrace(new StackTraceElement[0]);
			throw ie;
		}
		try {
			// Needs an accessible no-argument constructor. Every call creates a new instance.
			return clazz.newInstance();
		} catch (InstantiationException e) {
			InternalError ie = new InternalError(
					"Cannot instantiate contributed class: " + qName + "\n"
							+ e.toString());
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		} catch (Exception e) {
			InternalError ie = new InternalError("Contributed class: " + qName
					+ " has errors \n" + e.toString());
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}

	}

}
