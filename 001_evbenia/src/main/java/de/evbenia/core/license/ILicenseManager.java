package de.evbenia.core.license;

import de.evbenia.core.notification.EventType;

import java.io.IOException;

/**
 * The licence manager, loaded at start-up if the licence bundle is present.
 */
public interface ILicenseManager {

	/** Sent with the licence manager as data when the licence changes. */
	public static final EventType LICENSE_CHANGED = new EventType();

	/**
	 * Checks the licence; without a valid one the express edition is used.
	 */
	public void start() throws RestartException;

	public ILicenseInfo getLicenseInformation();

	/**
	 * Requests the licence of the order key from the licence server.
	 */
	public void requestRemoteLicense(String orderKey) throws LicenseException;

	/**
	 * Installs a licence file received otherwise.
	 */
	public void installOfflineLicense(String fileName) throws LicenseException;

	/**
	 * Writes the licence request of the order key into a file, to be sent to the licence server otherwise.
	 */
	public void writeLicenseRequestFile(String fileName, String orderKey) throws IOException;

	public void checkNumberOfRepositories(int number) throws LicenseException;

	public void checkRemoteStorageEnabled() throws LicenseException;
}
