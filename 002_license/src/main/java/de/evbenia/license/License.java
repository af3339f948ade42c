/*
 * Holds one product license as public fields, converts between the string fields used when stored
 * and the typed fields used in code, and checks usage against the license limits. After loading,
 * adaptStringsAfterLoad must run before the typed fields hold real values, and adaptStringsForSave
 * must run before saving so the string fields are current. getSignature and getOldSignature each
 * build a "/"-joined record of the typed fields and hash it with SHA-512. The check methods signal
 * any breached limit or warning level by throwing LicenseException, and a limit of 0 means
 * unlimited.
 */
package de.evbenia.license;

import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.utils.Base64Coder;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.core.utils.ListSortedMap;
import de.evbenia.license.service.SecurityUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class License implements ILicenseInfo {

    public String customerName = "";
    public String productid = "";
    public String productName = "";
    public String activatedString = "";
    public String productDescription = "";
    public String location;
    /**
     * String forms of the typed limits and flags below, filled only by adaptStringsForSave and
     * read only by adaptStringsAfterLoad.
     */
    private String repositorySize, numberOfRepositories, isUpdateable, hasCustomImage;
    private String remoteStorageAccess, importable, usableDays;
    /**
     * Size limit in kB, as getLicenseDetails and checkRepositorySize show; 0 means unlimited.
     */
    public int repositoryMaxSize = 50;
    public int repositoriesCount;
    public int usableDaysCount;
    public long activated;
    public boolean updateable = true;
    public boolean remoteStorageEnabled = true;
    public boolean importManagerEnabled;
    public boolean customizeAllowed;
    public String installableCount;
    public String signature;
    public String orderKey;
    public String orderKey1;
    public String hardwareKey;
    public int status;
    public String file;
    public int remember = 0;

    public License() {

    }

    public String getSerialNumber() {
        return orderKey != null ? orderKey : "";
    }

    public String getSignature() {
        // The field order and "/" separators fix the hash, so any change to them changes every
        // signature.
        StringBuilder sb = new StringBuilder();
        sb.append(customerName).append("/");
        sb.append(productid.trim()).append("/");
        sb.append(productName).append("/");
        sb.append(productDescription).append("/");
        sb.append(activated).append("/");
        sb.append(repositoryMaxSize).append("/");
        sb.append(repositoriesCount).append("/");
        sb.append(status).append("/");
        sb.append(updateable ? 1 : 0).append("/");
        sb.append(customizeAllowed ? 1 : 0).append("/");
        sb.append(remoteStorageEnabled ? 1 : 0).append("/");
        sb.append(importManagerEnabled ? 1 : 0).append("/");
        sb.append(usableDaysCount).append("/");
        if (location != null) {
            // The location is appended, Base64-encoded, only when set, so non-corporate licenses
            // hash without it.
            sb.append(Base64Coder.encodeString(location)).append("/");
        }
        return SecurityUtils.SHA512(sb.toString());
    }

    public String getOldSignature() {
        StringBuilder sb = new StringBuilder();
        sb.append(customerName).append("/");
        sb.append(productid.trim()).append("/");
        // Unlike getSignature, this layout places the activation day after productid and drops the
        // time of day; the day is formatted in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String activatedString = dateFormat.format(new Date(activated));
        sb.append(activatedString).append("/");
        sb.append(productName).append("/");
        sb.append(productDescription).append("/");
        sb.append(repositoryMaxSize).append("/");
        sb.append(repositoriesCount).append("/");
        sb.append(status).append("/");
        sb.append(updateable ? 1 : 0).append("/");
        sb.append(customizeAllowed ? 1 : 0).append("/");
        sb.append(remoteStorageEnabled ? 1 : 0).append("/");
        sb.append(importManagerEnabled ? 1 : 0).append("/");
        sb.append(usableDaysCount).append("/");
        if (location != null) {
            sb.append(Base64Coder.encodeString(location)).append("/");
        }
        String sha512 = SecurityUtils.SHA512(sb.toString());
        return sha512;
    }

    public void adaptStringsAfterLoad() {
        try {
            // Text that is neither a number nor "unlimited", including null, leaves the current
            // value in place, which is 50 on a fresh object.
            repositoryMaxSize = new Integer(repositorySize);
        } catch (NumberFormatException ex) {
            if ("unlimited".equals(repositorySize))
                repositoryMaxSize = 0;
        }
        try {
            // A parse failure, including "unlimited" or null, keeps the current count, which is 0
            // (unlimited) on a fresh object.
            repositoriesCount = new Integer(numberOfRepositories);
        } catch (NumberFormatException ex) {

        }
        try {
            usableDaysCount = new Integer(usableDays);
        } catch (NumberFormatException ex) {
            // For example, "unlimited" gives 0, while "abc" or null gives 30 days.
            usableDaysCount = "unlimited".equals(usableDays) ? 0 : 30;
        }
        try {
            // adaptStringsForSave writes epoch milliseconds, but a yyyy-MM-dd date is also
            // accepted; if both parses fail, activated keeps its value.
            activated = new Long(activatedString);
        } catch (Exception ex) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            try {
                activated = dateFormat.parse(activatedString).getTime();
            } catch (ParseException e) {
            }
        }
        // A non-null orderKey1 replaces orderKey and is then cleared, so it takes effect at most
        // once per load.
        if (orderKey1 != null) {
            orderKey = orderKey1;
        }
        orderKey1 = null;

        // Any value other than "1", including null, yields false.
        updateable = "1".equals(isUpdateable);
        remoteStorageEnabled = "1".equals(remoteStorageAccess);
        importManagerEnabled = "1".equals(importable);
        customizeAllowed = "1".equals(hasCustomImage);
    }

    public void adaptStringsForSave() {
        // Zero or negative limits are written as "unlimited", which the load step reads back as 0.
        repositorySize = repositoryMaxSize > 0 ? "" + repositoryMaxSize : "unlimited";
        numberOfRepositories = repositoriesCount > 0 ? "" + repositoriesCount : "unlimited";
        usableDays = usableDaysCount > 0 ? "" + usableDaysCount : "unlimited";
        isUpdateable = updateable ? "1" : "0";
        remoteStorageAccess = remoteStorageEnabled ? "1" : "0";
        importable = importManagerEnabled ? "1" : "0";
        hasCustomImage = customizeAllowed ? "1" : "0";
        activatedString = "" + activated;
    }

    public void checkRepositorySize(int size) throws LicenseException {
        // The most severe level is tested first, so only one error is thrown. For a 50 kB limit
        // the cap is 51200: a size of 47000 exceeds 46080 (90%), and 40000 exceeds 38400 (75%).
        if ((repositoryMaxSize > 0) && (repositoryMaxSize * 1024 < size))
            throw new LicenseException(LicenseErrors.REPOSITORY_SIZE);

        if ((repositoryMaxSize > 0) && (repositoryMaxSize * 1024 * 0.9 < size))
            throw new LicenseException(LicenseErrors.REPOSITORY_90_SIZE);

        if ((repositoryMaxSize > 0) && (repositoryMaxSize * 1024 * 0.75 < size))
            throw new LicenseException(LicenseErrors.REPOSITORY_75_SIZE);
    }

    public void checkOutdated() throws LicenseException {
        if (usableDaysCount == 0)
            return;

        // The product is computed in long because 30 days alone is 2,592,000,000 ms, which exceeds
        // the int range.
        long usable = ((long) usableDaysCount) * 24l * 60l * 60l * 1000l;
        if (activated == 0)
            throw new LicenseException(LicenseErrors.INVALID_DATE); // not set...

        // For a 30-day license activated 25 days ago, 25 is not above 27 (90%) but is above 22.5
        // (75%), so OUTDATED_75_SIZE is thrown.
        long actual = new Date().getTime() - activated;
        if (actual > usable)
            throw new LicenseException(LicenseErrors.OUTDATED);
        if (actual > usable * 0.9)
            throw new LicenseException(LicenseErrors.OUTDATED_90_SIZE);
        if (actual > usable * 0.75)
            throw new LicenseException(LicenseErrors.OUTDATED_75_SIZE);
    }

    public void checkNumberOfRepositories(int number) throws LicenseException {
        // A count of 0 means unlimited and always passes.
        if ((repositoriesCount > 0) && (repositoriesCount < number))
            throw new LicenseException(LicenseErrors.NUMBER_OF_REPOSITORIES);
    }

    public void checkStatus() throws LicenseException {
        // status is used as an ordinal into LicenseErrors; 0 means no error, and a value past the
        // last constant throws ArrayIndexOutOfBoundsException.
        if (status > 0)
            throw new LicenseException(LicenseErrors.values()[status]);
    }

    public boolean isCorporateLicense() {
        // A set location marks the license as corporate, which also adds the location to the
        // signature.
        if (location != null)
            return true;
        return false;
    }

    public ListSortedMap<String, String> getLicenseDetails() {

        ListSortedMap<String, String> map = new ListSortedMap<String, String>();
        // Zero limits are shown as "unlimited", matching the zero-means-unlimited rule of the
        // checks.
        map.put("maxRepos", this.repositoriesCount == 0 ? "unlimited" : "" + this.repositoriesCount);
        map.put("maxSize", this.repositoryMaxSize == 0 ? "unlimited" : this.repositoryMaxSize + " kB");
        map.put("update", this.updateable ? "yes" : "no");
        map.put("webstorage", this.remoteStorageEnabled ? "yes" : "no");
        map.put("dataMerger", this.importManagerEnabled ? "yes" : "no");
        map.put("useable", this.usableDaysCount == 0 ? "unlimited" : "" + this.usableDaysCount);
        map.put("activated", DateUtil.format(new Date(this.activated)));
        return map;
    }

    public boolean isExpressEdition() {
        // Only the description "unregistered" marks the express edition.
        if ("unregistered".equals(productDescription))
            return true;

        return false;
    }

    public String getProductName() {
        return productName;

    }

    public String getCustomer() {
        return customerName;
    }

    public String getDescription() {
        return productDescription;
    }
}
