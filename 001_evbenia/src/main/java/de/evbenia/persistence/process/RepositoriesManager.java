package de.evbenia.persistence.process;

import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.persistence.entities.Locations;
import de.evbenia.persistence.entities.Redirect;
import de.evbenia.persistence.entities.Redirects;
import de.evbenia.persistence.entities.Repository;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.SystemConfigManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * The persistence model contains the current state of all locations relevant for the
 * program (repositories etc.).
 * 
 * The persistence manager also generate messages and initializes (change) logic.
 *
 */
public class RepositoriesManager  {
	
	/** fired when the locations change */
	public final static EventType LOCATIONS_CHANGED = new EventType();
	
	Locations locations = new Locations();
	private Resource locationsFile;
	private final LocationsMemento memento;
	
	private final RedirectsMemento redirMemento;
	private Redirects redirects;
	
	
	/**
	 * Constructor creating an instance, which is useable after calling the {@link #init(Task)} 
	 * method. The constructor needs the local file of the locations file resource.
	 * 
	 * @param locationsFile path to local locations file resource
	 */
	public RepositoriesManager(final Resource locationsFile) {
		this.locationsFile = locationsFile;
		this.memento = new LocationsMemento();
		this.redirMemento = new RedirectsMemento(this);
	}

	public synchronized void init(final Task task) throws IOException {
			
		if (locationsFile != null && locationsFile.exists()) { 
			final Locations loaded = (Locations) memento.loadAndInstantiate(locationsFile.getInputStream());	
			
			if (loaded != null) {
				locations = loaded;

				boolean save = false;
				
				if (task != null) {
					task.startProgressTask(I18NKeys.initializeRepository, locations.repositories.size());
				}
				
				// restore repositories
				do {
					try {
						// Reset on every pass so that a pass aborted by a
						// ConcurrentModificationException cannot leave the flag set for the full
						// retry that follows.
						save = false;
						
						for (Iterator<Repository> it = locations.repositories.iterator(); it.hasNext();) {
							final Repository repository = it.next();
							// Falls back to a fixed progress label when displayName is empty;
							// displayName must be non-null here.
							String name = !repository.displayName.isEmpty() ? repository.displayName : "Repository";
							if (task != null) {
								task.stepProgress(name);
							}
							
							// workaround: adapt relative pathes TODO remove
							if (repository.urlStr != null && repository.urlStr.startsWith("../")) {
								// A stored relative "../" path forces a save so that the urlStr
								// rewritten by initRepository is written back to the locations
								// file.
								save = true;						
							}
							
							initRepository(repository, repository.urlStr, false);
						}	
						break;
					} catch (ConcurrentModificationException e) {
						// FIXME: the list may be modified concurrently while iterating; retry
					}
				} while (true);
				
				
				if (save) {
					saveState();
				}
			}
		}
		// restore Redirects and apply, also without a locations file, for new "redirect:" repositories
		loadAndApplyRedirects();
		// Fired even when no locations file exists, so listeners always get one initial event.
		Notifier.notify(LOCATIONS_CHANGED);
	}
	
	/**
	 * Stores the current state of the persistence model at the 
	 * locations file resource provided in the constructor. 
	 */
	public void saveState() {
		if (locationsFile != null) {
			try {
				memento.saveState(locations,locationsFile.getOutputStream());
			} catch (Exception e) {
				Logger.showError(this, I18NKeys.saveLocationsProblem, e);
			}
		}
	}
	
	/**
	 * The method creates a new {@link Repository}, which URL is determined from the given String.
	 * 
	 * @param fileName of the new repository
	 * @param willBeNew <code>true</code>, if the repository is not already in the list of repositories; 
	 * otherwise <code>false</code>
	 * @return new {@link Repository}
	 */
	public Repository createRepository(String fileName, boolean willBeNew) {
		// Stripped before the existence check so that "repo.jcmr" and "repo" find the same
		// repository.
		fileName = getNameWOExtension(fileName);
		
		Repository repository = checkExistence(fileName);

		if (repository == null) {
			repository = new Repository();
			// added first, so that adaptRedirects in initRepository resolves a new redirect
			addRepository(repository);

			initRepository(repository, fileName, willBeNew);
			
			saveState();
		}
		return repository;
	}

	/**
	 * remove extension from filename
	 * 
	 * @param fileName
	 * @return trimmed filename
	 */
	public String getNameWOExtension(String fileName) {		
		String ext = ".jcmr";
		if ( fileName.endsWith(ext)) {
			// Only the exact lowercase suffix is removed: "repo.jcmr" becomes "repo", while
			// "repo.JCMR" stays unchanged.
			fileName = fileName.substring(0, fileName.length()-ext.length());
		}
		return fileName;
	}

	/**
	 * Matches on both the host directory URL and the file name. Repositories whose host or
	 * fileName is null are skipped, and a malformed directory yields null, so the caller then
	 * creates a new repository.
	 */
	private Repository checkExistence(final String urlStr) {
		String dir = FileUtil.getDirectory(urlStr);
		try {
			URL url = ResourceManager.createDirURL(dir);
			String name = FileUtil.getFileName(urlStr);
			// check Existence
			for (Repository repository : getRepositories()) {
				try {
					if (repository.host.url.equals(url) &&
							repository.fileName.equals(name)) {
						return repository;
					}
				} catch (NullPointerException e) {}
			}
			
		} catch (MalformedURLException e) {
		}
		return null;
	}
	
	public void initRepository(final Repository repository, final String path, final boolean willBeNew) {
		if (path == null) {
			return;
		}
		
		// Redirect entries get no host of their own: "redirect:main" keeps urlStr as it is and
		// sets fileName to "main". New ones are resolved at once through adaptRedirects.
		if (path.startsWith("redirect:")) {
			repository.host = null;
			repository.urlStr = path;
			repository.fileName = path.substring("redirect:".length());
			if ("".equals(repository.displayName.trim())) {
				repository.displayName = repository.fileName;
			}
			if (willBeNew) {
				adaptRedirects();
			}
			return;
		}
		
		String dir = FileUtil.getDirectory(path);

		// A repository without a host gets one built from the directory. A "../" directory is
		// first resolved against the install dir. If the URL is malformed, the raw path is kept
		// and host stays null.
		if (repository.host == null) { // new repository
			try {
				// workaround: adapt relative pathes TODO remove
				try {
					if (dir.startsWith("../")) {
						dir = new File(
							InstallDirStructurePolicy.getDefault().
								getInstallDir().getAbsolutePath() + "/" + dir).
								getCanonicalPath();
					}
				} catch (Exception  e) {}

				repository.host = ResourceManager.createHost(dir);
			} catch (MalformedURLException e) {
				repository.urlStr = path;
				return;
			}
		} else {
			try {
				repository.host.url = ResourceManager.createDirURL(dir);
			} catch (MalformedURLException e) {}
		}
		
		String name = FileUtil.getFileNameWithExtension(path);
		if (!"".equals(name.trim()))  {
			if ("".equals(repository.displayName.trim())) {
				repository.displayName = name;
			} 
			// Only new repositories have their name passed through adaptName; loaded ones keep the
			// stored name.
			repository.fileName = (willBeNew ? FileUtil.adaptName(name) :name);
		}
		
		String urlStr = ResourceManager.createResource(repository.host, repository.fileName).toString();
		// Local files are stored without the scheme, e.g. "file:/data/r.jcmr" becomes
		// "/data/r.jcmr".
		repository.urlStr = urlStr.startsWith("file:") ? urlStr.substring(5) : urlStr;
		
		String authority = repository.host.url.getAuthority();
		if (authority != null) {
			boolean success = false;
			// First pass: substring match in either direction on the full authority including the
			// port. The first matching Auth wins.
			for (Auth auth : locations.auths) {
				String authAuthority = auth.getAuthority();

				if (authAuthority != null && repository.host.url != null && 
						(authAuthority.contains(authority) || 
						authority.contains(authAuthority))) {
					repository.host.addAuth(auth);
					success = true;
					break;
				}
			}
			
			if (!success) {
				// search for Less restrictive
				int pos = authority.indexOf(":");
				String hostName = (pos > 0 ? authority.substring(0, pos) : authority);
				
				for (Auth auth : locations.auths) {
					String authAuthority = auth.getAuthority();

					if (authAuthority == null) continue;
					
					pos = authAuthority.indexOf(":");
					String authHostName = 
							pos > 0 ? authAuthority.substring(0, pos) : authAuthority;

					if (repository.host.url != null && 
							(authHostName.contains(hostName) || 
									hostName.contains(authHostName))) {
						repository.host.addAuth(auth);
						break;
					}
				}
			}

			
			// The global proxy is attached only when the matched Auth asks for one and a proxy is
			// configured.
			if (repository.host.auth != null) {
				if (repository.host.auth.hasProxy) {
					if (locations.proxy != null) {
						repository.host.addProxy(locations.proxy);
					}
				} 
			}
			
		}
	}

	public void checkHostChange(final Repository repository) {
		if (repository.updateAfterHostChange()) {
			// update Auth in Auths
			for (Auth auth : locations.auths) {
				if (StringUtil.equal(auth.getAuthority(), repository.host.auth.getAuthority())) {
					// Removing and adding during the for-each is followed by break, so the
					// iterator is never advanced after the change. The replacement Auth moves to
					// the end of the list.
					locations.auths.remove(auth);
					locations.auths.add(repository.host.auth);
					break;
				}
			}

			if (repository.host.proxy != null) {
				locations.proxy = repository.host.proxy;
			}
			
			saveState();
		}
	}

	
	/**
	 * Only notifies listeners; the new name is written to disk on the next saveState.
	 */
	public void setDisplayName(final Repository repository, final String text) {
		repository.displayName = text;
		Notifier.notify(LOCATIONS_CHANGED);
	}

	/**
	 * Returns the {@link Auth} assigned to the given URL, if any. Otherwise <code>null</code> 
	 * is returned.
	 * 
	 * @param host
	 * @return {@link Auth} assigned to the given URL, if any; otherwise <code>null</code> 
	 */
	public Auth getAuthority(final String host) {
		if (locations != null) {
			for (final Iterator<Auth> it = locations.auths.iterator(); it.hasNext();) {
				final Auth auth = it.next();
				// Exact equality, unlike the substring matching in initRepository. Every stored
				// Auth must have a non-null authority.
				if (auth.getAuthority().equals(host)) {
					return auth;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns a list of existing repositories. The list may be empty.
	 * 
	 * @return list of existing repositories; may be empty
	 */
	public List<Repository> getRepositories() {
		// A new list holding the same Repository objects, so callers can iterate it while the
		// model's list changes.
		final List<Repository> repositories = new ArrayList<Repository>();
		repositories.addAll(locations.repositories);
		return repositories;
	}

	/**
	 * Adds the given {@link Repository} to the list of existing repositories.
	 *  
	 * @param repository to be added to the list of existing repositories
	 */
	public void addRepository(final Repository repository) {
		locations.addRepository(repository);
		Notifier.notify(LOCATIONS_CHANGED);
	}
	
	/**
	 * Removes the given repository, if existent. Otherwise no consequences take place.
	 * 
	 * @param repository to be removed
	 */
	public void removeRepository(final Repository repository) {
		// Neither saves nor notifies.
		locations.removeRepository(repository);
	}
	
	/**
	 * brings the repository to the top of the list of repositories
	 * meaning after all other repositories in the java list
	 * 
	 * @param repository to be brought to the top of the list
	 */
	public void moveToTop(final Repository repository) {
		final List<Repository> repositories = getRepositories();
		// "Top" is the last element. Nothing happens when the repository is already last.
		if (repositories.isEmpty() || 
				!repositories.get(repositories.size()-1).equals(repository)) {		
			locations.removeRepository(repository);
			addRepository(repository);
			saveState();
		}
	}
	
	private void loadAndApplyRedirects() {
		final String url = SystemConfigManager.getDefault().getRedirectsUrl();
		if (url != null && !"".equals(url)) {
			Resource res = InstallDirStructurePolicy.getDefault().getProtectedResource(url);
			try {
				final Redirects loaded = (Redirects) redirMemento.loadAndInstantiate(res.getInputStream());	

				// If loading yields null, the earlier redirects stay in place and are applied
				// again.
				if (loaded != null) {
					redirects = loaded;
				}
				
				// apply
				adaptRedirects();		
			} catch (IOException e) {
			}
		}
	}

	public void initRedirect(final Redirect redirect) {
		String dir = FileUtil.getDirectory(redirect.urlStr);

		if (redirect.host == null) { // new redirect
			try {
				redirect.host = ResourceManager.createHost(dir);
			} catch (MalformedURLException e) {
				return;
			}
		} else {
			try {
				redirect.host.url = ResourceManager.createDirURL(dir);
			} catch (MalformedURLException e) {
				// A directory that no longer forms a valid URL drops the existing host.
				redirect.host = null;
				return;
			}
		}

		final String name = FileUtil.getFileNameWithExtension(redirect.urlStr);
		if (!"".equals(name.trim()))  {
			redirect.fileName = FileUtil.adaptName(name);
		}
		final String urlStr = ResourceManager.createResource(redirect.host, redirect.fileName).toString();
		redirect.urlStr = urlStr.startsWith("file:") ? urlStr.substring(5) : urlStr;

		// cross check Auth with used auth in host
		if (redirect.host !=null && redirect.host.auth != null) {
			 // Change existing Auth => exceeds the scope of URL !!!!!!!!!!!
			redirect.host.auth.setAuthority(redirect.host.url.getAuthority());
		}
		Notifier.notify(LOCATIONS_CHANGED);
	}
	
	/**
	 * apply loaded redirect to repositories
	 */
	public void adaptRedirects() {
		int count = 0;
		if (redirects != null) {
			for (final Redirect redirect : redirects.getRedirects()) {
				// Unlike initRepository, every Auth whose port-less host name matches is added,
				// not only the first.
				String authority = redirect.host.url.getAuthority();
				if (authority != null) {
					int pos = authority.indexOf(":");
					if (pos > 0) {
						authority = authority.substring(0,pos);
					}
					for (final Auth auth : redirects.auths) {
						String authAuthority = auth.getAuthority();
						pos = authAuthority.indexOf(":");
						if (pos > 0) {
							authAuthority = authAuthority.substring(0,pos);
						}
						
						if (redirect.host.url != null && 
								(authAuthority.contains(authority) || 
										authority.contains(authAuthority))) {
							redirect.host.addAuth(auth);
						}
					}
				}
			}
			
			// Every repository's redirect is cleared first, so only names found in the current
			// redirects stay linked.
			for (final Repository rep : locations.getRepositories(true)) {
				rep.redirect = null;
				
				if (rep.urlStr != null && rep.urlStr.startsWith("redirect:")) {
					final String name = rep.urlStr.substring("redirect:".length());
					rep.redirect = redirects.get(name);
					if (rep.redirect != null && rep.redirect.permanent) {
						// A permanent redirect replaces the host outright and only these are
						// counted for saving. urlStr keeps its "redirect:" form, so the redirect
						// is resolved again on the next load.
						rep.host = rep.redirect.host;
						rep.redirect = null;
						count++;
					}
				}
			}
		}
		if (count > 0) {
			saveState();
		}
	}
	
	/**
	 * saves a locations File, containing only the given repositories
	 * as a Backup. It also saves the auths!
	 * 
	 * @param repositories to be saved in the file
	 * @param filename system path of the file
	 */
	public void exportLocationsFile(List<Repository> repositories, String filename) {
		
		// create new Repositories object, with needed data only
		final Locations exported = new Locations();
		exported.setRepositories(repositories);
		
		// copy all used Auths to the export file.
		for (Repository repository : repositories) {
			// A redirect that is not permanent has no host of its own: the redirections hold its auth.
			if (repository.host == null) {
				continue;
			}
			for (Auth auth : locations.auths) {
				// An Auth is copied when its authority starts with the repository's authority,
				// and only once.
				String authority = repository.host.url.getAuthority();
				if (authority != null &&
						auth.getAuthority().startsWith(authority)
						&& !exported.auths.contains(auth)) {
					exported.auths.add(auth);
				}
			}
		}
		
		try {
			final FileOutputStream outputStream = new FileOutputStream(filename);
			memento.saveState(exported, outputStream);
		} catch (IOException e) {
			Logger.showError(this, I18NKeys.saveLocationsProblem, e);
		}
		
	}

	/**
	 * imports a locations file; the result is saved automatically
	 *
	 * @param filename system path of the file
	 */
	public void importLocationsFile(String filename) {
		
		try {
			
			InputStream input = new FileInputStream(filename);

			final Locations newRepositories = (Locations) memento.loadAndInstantiate(input);	

			if (newRepositories != null) {
				// first add Auth
				for (final Auth newAuth : newRepositories.auths) {
					boolean found =false;
					for (final Iterator<Auth> it = locations.auths.iterator(); it.hasNext();) {
							final Auth auth = it.next();
							// An existing Auth with the same authority keeps its identity and
							// takes over only the imported encrypted value.
							if (auth.getAuthority().equals(newAuth.getAuthority())) {
								auth.setEncrypted(newAuth.getEncrypted());
								found = true;
								break;
							}
					}
					if (!found) {
						locations.auths.add(newAuth) ;
					}
				}	
				
				
				// now add Repositories
				// if name already exists, replace URL
				for (final Repository importRep : newRepositories.repositories) {
					
					if (importRep.urlStr == null) {
						continue;
					}
					
					// Normalized before matching, so an existing repository receives the rewritten
					// urlStr.
					initRepository(importRep, importRep.urlStr, false);
					
					final String name = importRep.displayName;
					Repository repository = null;
					
					for (final Repository test : getRepositories()) {
						// Repositories are matched by displayName only, and on a match only the
						// URL is replaced.
						if (name.equals(test.displayName)) {
							repository = test;
							repository.urlStr = importRep.urlStr;
							break;
						}
					}
					
					if (repository == null) {
							locations.addRepository(importRep);
					}
					
				}
			}
		
			// apply Redirects
			adaptRedirects();
			// Runs even when the file decodes to null, so redirects are reapplied and the state is
			// rewritten.
			saveState();
			Notifier.notify(LOCATIONS_CHANGED);
		} catch (IOException e) {
			Logger.showError(this, I18NKeys.loadLocationsProblem, e);
		}
	}

}
