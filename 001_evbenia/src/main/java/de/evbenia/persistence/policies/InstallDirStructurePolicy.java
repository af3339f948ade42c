package de.evbenia.persistence.policies;

import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.entities.http.Auth;
import de.evbenia.persistence.process.RepositoriesManager;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.startup.SystemConfigManager;

import java.io.File;
import java.io.IOException;

/**
 * The layout of the install folder (system property evbenia.home, else the working folder) and of the
 * instance area with the files of this installation.
 */
public class InstallDirStructurePolicy {

	private static InstallDirStructurePolicy singleton;

	private final File installDir = new File(System.getProperty("evbenia.home", System.getProperty("user.dir"))).getAbsoluteFile();

	/** Knows the credentials of the hosts. */
	private RepositoriesManager hostsManager;

	public static synchronized InstallDirStructurePolicy getDefault() {
		if (singleton == null) {
			singleton = new InstallDirStructurePolicy();
		}
		return singleton;
	}

	public File getInstallDir() {
		return installDir;
	}

	/**
	 * @return the folder evbenia.instance.area of the configuration, else the folder "instance" in the install folder
	 */
	public Resource getInstanceArea() {
		String url = SystemConfigManager.getDefault().getInstanceArea();
		return ResourceManager.createResource(url != null ? url : new File(installDir, "instance").getPath() + "/");
	}

	public Resource getStateFile() {
		return getInstanceArea().createResource("state.xml");
	}

	public Resource getLocationsFile() {
		return getInstanceArea().createResource("locations.xml");
	}

	public Resource getErrorLog() {
		return getInstanceArea().createResource("errors.log");
	}

	public Resource getLocalLicenseFile() {
		return getInstanceArea().createResource("license.xml");
	}

	public Resource getUpdateLog() {
		return ResourceManager.createResource(new File(installDir, "update.log").getPath());
	}

	/**
	 * @return the folder evbenia.errorUploadLocation of the configuration, or null
	 */
	public Resource getErrorUploadDir() {
		String url = SystemConfigManager.getDefault().getErrorUploadDir();
		return url != null ? ResourceManager.createResource(url.endsWith("/") ? url : url + "/") : null;
	}

	/**
	 * @return the resource with the credentials that the hosts manager knows for its host
	 */
	public Resource getProtectedResource(String url) {
		Resource resource = ResourceManager.createResource(url);
		String authority = resource.host.url.getAuthority();
		if (hostsManager != null && authority != null) {
			Auth auth = hostsManager.getAuthority(authority);
			if (auth != null) {
				resource.host.addAuth(auth);
			}
		}
		return resource;
	}

	public void setHostsManager(RepositoriesManager hostsManager) {
		this.hostsManager = hostsManager;
	}

	/**
	 * @throws IOException if the folder cannot be written
	 */
	public static void checkWritable(File dir) throws IOException {
		if (!dir.canWrite()) {
			throw new IOException("Cannot write into " + dir);
		}
	}
}
