package de.evbenia.core.license;

import de.evbenia.core.utils.ListSortedMap;

/**
 * The information about the current licence that the application shows.
 */
public interface ILicenseInfo {

	public String getSerialNumber();

	public String getProductName();

	public String getCustomer();

	public String getDescription();

	/**
	 * @return the limits of the licence as display name and value
	 */
	public ListSortedMap<String, String> getLicenseDetails();

	public boolean isExpressEdition();

	public boolean isCorporateLicense();
}
