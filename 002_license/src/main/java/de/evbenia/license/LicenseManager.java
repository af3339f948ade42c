/*
 * Loads, validates and installs the product license at startup, and falls back to an unregistered
 * express license when no valid one can be obtained. start registers notification listeners and
 * then calls checkRegistration. That method reads the local license file, trying the current
 * format first and the old format second; an old-format license with an order key is replaced by a
 * remote fetch. It then verifies signature, location, hardware key and expiry, and on failure
 * tries a corporate license file or asks a REQUIRE_LICENSE listener. Remote and offline installs
 * share one sequence: check, stamp the version, write, then fire LICENSE_CHANGED. Size and expiry
 * warnings use a toggle whose acknowledged level is stored either in StateManager or in the
 * license file.
 */
package de.evbenia.license;

import de.evbenia.core.license.ILicenseInfo;
import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.license.LicenseErrors;
import de.evbenia.core.license.LicenseException;
import de.evbenia.core.license.RestartException;
import de.evbenia.core.logging.IToggleStateMemorizer;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.Base64Coder;
import de.evbenia.core.utils.FileUtil;
import de.evbenia.environment.Environment;
import de.evbenia.license.persistence.LicenseMemento;
import de.evbenia.license.persistence.LicenseMementoOld;
import de.evbenia.license.service.ILicenseConstants;
import de.evbenia.license.service.SecurityUtils;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.policies.InstallDirStructurePolicy;
import de.evbenia.persistence.process.FileLoggerService;
import de.evbenia.persistence.process.ResourceManager;
import de.evbenia.persistence.process.http.UserCanceledException;
import de.evbenia.persistence.process.soap.SoapElement;
import de.evbenia.persistence.process.soap.SoapService;
import de.evbenia.persistence.repository.RepositoryPersistor;
import de.evbenia.persistence.state.StateManager;
import de.evbenia.startup.I18NKeys;
import de.evbenia.startup.StartUpManager;
import de.evbenia.startup.SystemConfigManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

public class LicenseManager implements ILicenseManager, ILicenseConstants {

    /**
     * Warning thresholds in percent. A stored acknowledged level suppresses the warning for that
     * level and for every lower one, because each check compares remember < level.
     */
    private static final int REMEMBER_75 = 75;
    private static final int REMEMBER_90 = 90;
    private static final int REMEMBER_100 = 100;

    /**
     * The active license. It stays null until checkRegistration assigns it and is replaced by an
     * express license on most failure paths. Methods such as checkRepositorySize dereference it
     * without a null check, so they rely on start having run.
     */
    private License license;

    // 1. read license file (check version)
    // 2. get orderKey -> request license server
    // 3. success -> transfer license, write to file
    // 4. no license -> continue with express

    /**
     * Starting the license manager.
     *
     * @throws RestartException
     *             on a cancellation (user canceled) - either for license eps.
     *             entering order key or for a corporate license.
     */
    public void start() throws RestartException {
        // Listeners are registered before the license is read, so the serial-number query and the
        // environment event are answered even if registration then throws.
        hookListeners();

        try {
            checkRegistration();
            // checkVersion runs only when checkRegistration returned without throwing. A license
            // that is still null at this point is reported as WRONG_VERSION.
            checkVersion(Logger.VERSION);
        } catch (LicenseException e) {
            // A cancellation restarts with no message. Any other license error passes its
            // localized text on to the RestartException.
            if (e.isError(LicenseErrors.CANCELED)) {
                throw new RestartException(null, e);
            }
            throw new RestartException(e.getI18nMessage(), e);
        }
    }

    private void hookListeners() {
        // The size listener is attached only once the environment event arrives, because that
        // event carries the Environment as its data.
        Notifier.addListener(new Listener(this,
                StartUpManager.ENVIRONMENT_ESTABLISHED, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                hookRepositoryListeners((Environment) event.data);
            }
        });

        Notifier.addListener(new Listener(this, FileLoggerService.GET_SERIAL_NUMBER, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                // Answers the serial-number query by overwriting event.data. With no license yet,
                // the data stays as the caller set it.
                if (LicenseManager.this.license != null) {
                    event.data = LicenseManager.this.license.getSerialNumber();
                }
            }
        });
    }

    private void hookRepositoryListeners(Environment env) {
        Notifier.addListener(new Listener(this, RepositoryPersistor.SIZE_CHECK, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                // The event data must be an Integer holding the repository size.
                int size = ((Integer) event.data).intValue();
                try {
                    // A failed size check sets event.doit to the result of checkSizeWarning.
                    // Leaving it false vetoes the operation, and true lets it proceed after the
                    // warning.
                    checkRepositorySize(size);
                } catch (LicenseException e) {
                    // ask user for override
                    event.doit = checkSizeWarning(e);
                }
            }
        });
    }

    /**
     * Shows at most one size warning and decides whether the operation may continue. A retryable
     * 75 or 90 percent error shows its message only if the remembered level is below that
     * threshold, and it returns true either way. A final error shows the 100 percent message
     * unless already acknowledged and returns false. Example: remember 75 with REPOSITORY_90_SIZE
     * shows the 90 warning, while remember 90 shows nothing but still allows the operation.
     */
    private boolean checkSizeWarning(LicenseException e) {

        int remember = getRememberSizeCheck();

        if (e.shallTryAgain()) {
            if (e.isError(LicenseErrors.REPOSITORY_75_SIZE)
                    & remember < REMEMBER_75) {
                Logger.showMessageWithToggle(e.getI18nMessage(),
                        new ToggleSizeMemorizer(REMEMBER_75));
            } else if (e.isError(LicenseErrors.REPOSITORY_90_SIZE)
                    & remember < REMEMBER_90) {
                Logger.showMessageWithToggle(e.getI18nMessage(),
                        new ToggleSizeMemorizer(REMEMBER_90));
            }
            return true;

        } else {
            if (remember < REMEMBER_100) {
                Logger.showMessageWithToggle(I18NKeys.licenseRepos100,
                        new ToggleSizeMemorizer(REMEMBER_100));
            }
            return false;
        }
    }

    /**
     * Keeps the acknowledged size-warning level in StateManager under expressLicense/sizeCheck. It
     * only ever raises the stored value: acknowledging 75 after 90 leaves 90.
     */
    class ToggleSizeMemorizer implements IToggleStateMemorizer {

        private final int level;

        public ToggleSizeMemorizer(int level) {
            this.level = level;
        }

        public void rememberToggleState() {
            int remember = getRememberSizeCheck();
            if (remember < level) {
                remember = level;
                StateManager.getDefault().add("expressLicense", "sizeCheck", "" + remember);
            }
        }

        /**
         * The toggle reads as set once the stored level has reached this memorizer's level.
         */
        public boolean getToggleState() {
            int remember = getRememberSizeCheck();
            if (remember >= level) {
                return true;
            }
            return false;
        }
    }

    /**
     * Missing state gives null and unparsable state throws; both yield 0, meaning no warning has
     * been acknowledged yet.
     */
    private int getRememberSizeCheck() {
        try {
            return Integer.parseInt(StateManager.getDefault().get("expressLicense", "sizeCheck"));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Resolves the license in a fixed order. It reads the local file in the current format, then
     * in the old format; an old license with an order key is handed to requestRemoteLicense, and
     * the method returns without the checks below. Otherwise it validates. Any LicenseException
     * from these steps falls into the corporate fallback. That fallback ends with a validated
     * corporate license, the express license, a license supplied by a REQUIRE_LICENSE listener, or
     * a rethrown CANCELED.
     */
    private void checkRegistration() throws LicenseException {
        LicenseException le = null;
        try {
            Resource file = InstallDirStructurePolicy.getDefault()
                    .getLocalLicenseFile();
            try {
                license = (License) LicenseMemento.getDefault()
                        .loadAndInstantiate(file.getInputStream());
                // A null result from the current memento means the file is not in that format. The
                // old memento then reads a second stream obtained from the same resource.
                if (license == null) {
                    license = (License) LicenseMementoOld.getDefault()
                            .loadAndInstantiate(file.getInputStream());
                    String orderKey = (license != null) ? license.orderKey
                            : null;
                    if (orderKey != null) {
                        // requestRemoteLicense validates, writes and fires LICENSE_CHANGED itself.
                        // If it fails, it sets express and throws, which lands in the catch below.
                        requestRemoteLicense(orderKey);
                        return;
                    }
                }
            } catch (IOException e) {
                throw new LicenseException(LicenseErrors.READ_LOCAL, e);
            }

            if (license == null) {
                throw new LicenseException(LicenseErrors.READ_LOCAL);
            }

            // A corporate license records the path of the configured server license file.
            // checkLocation later compares that path with the license's stored location.
            if (license.isCorporateLicense()) {
                String fileName = SystemConfigManager.getDefault()
                        .getServerLicenseFile();
                Resource resource = InstallDirStructurePolicy.getDefault()
                        .getProtectedResource(fileName);
                if (resource != null) {
                    license.file = resource.toString();
                }
            }

            checkLicense();
            fireLicenseChanged();

        } catch (LicenseException e) {
            // le keeps the original error so the fallback can distinguish OUTDATED and
            // OUTDATED_90_SIZE from other failures.
            e.printStackTrace();
            le = e;
            String file = SystemConfigManager.getDefault()
                    .getServerLicenseFile();
            Resource resource = (file != null) ? InstallDirStructurePolicy
                    .getDefault().getProtectedResource(file) : null;
            License newLicense = null;
            // A missing corporate file is reported but is not fatal, and newLicense stays null.
            // User cancellation maps to CANCELED, which escapes this method and becomes a
            // RestartException in start.
            if (resource != null) {
                try {
                    newLicense = (License) LicenseMemento.getDefault()
                            .loadAndInstantiate(resource.getInputStream());
                } catch (FileNotFoundException e1) {
                    Logger.showMessage(I18NKeys.licenseReadCorporateProblem);
                } catch (Exception e1) {
                    if (e1 instanceof UserCanceledException) {
                        throw new LicenseException(LicenseErrors.CANCELED);
                    }
                    throw new LicenseException(LicenseErrors.READ_CORPORATE, e1);
                }
            }

            // The corporate check skips the hardware key. Once the license is valid, it is bound
            // to this machine with a key generated from its order key and stamped with the running
            // version. It is then saved locally, so the next start reads it through the full local
            // check.
            if ((newLicense != null) && (resource != null)) {
                newLicense.file = resource.toString();
                try {
                    checkCorporateLicense(newLicense);
                    license = newLicense;

                    // write local license file
                    license.hardwareKey = getHardwareKey(license.orderKey);
                    license.status = Logger.VERSION;
                    try {
                        writeLicense();
                    } catch (IOException e1) {
                        // ignore
                    }

                } catch (LicenseException e1) {
                    // If the original error was OUTDATED_90_SIZE, a failing corporate license does
                    // not replace anything. The field keeps the local license that was loaded
                    // before the expiry check threw.
                    if (!le.isError(LicenseErrors.OUTDATED_90_SIZE)) {
                        Logger.showError(this,
                                I18NKeys.licenseCorporateInvalid, e1);
                        setExpressLicense();
                    }
                }
                fireLicenseChanged();

            } else {
                // First check time interval
                if (check30DaysInterval() || le.isError(LicenseErrors.OUTDATED)) {
                    // wait for listener... or exception
                    for (int i = 0; (i < 9) && !Notifier.hasListeners(REQUIRE_LICENSE); i++) {
                        // check30DaysInterval is evaluated first in the condition above, so it
                        // updates its timestamp even when the error is OUTDATED. The loop then
                        // waits up to nine one-second steps for a REQUIRE_LICENSE listener, and
                        // stops early once one exists.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            // ignore
                        }
                    }

                    // The event data starts as this manager. If it is still this after
                    // notification, no listener answered, and express is used. A listener signals
                    // failure by putting an exception in data: CANCELED is rethrown, while
                    // CONTINUE_WITH_EXPRESS and any other exception fall back to express, the
                    // latter with an error message. Any other data leaves the license field as the
                    // listener left it.
                    Event event = Notifier.notify(REQUIRE_LICENSE, this);
                    if (event.data == this) {
                        // no listeners
                        setExpressLicense();
                        return;

                    } else if (event.data instanceof Exception) {
                        Exception e1 = (Exception) event.data;
                        if (e1 instanceof LicenseException) {
                            if (((LicenseException) e1).isError(LicenseErrors.CANCELED)) {
                                throw (LicenseException) event.data;
                            } else if (((LicenseException) e1).isError(LicenseErrors.CONTINUE_WITH_EXPRESS)) {
                                setExpressLicense();
                                return;
                            }
                        }
                        setExpressLicense();
                        Logger.showError(this,
                                I18NKeys.licenseReadLocalProblem,
                                (Exception) event.data);
                    }
                } else {
                    setExpressLicense();
                }
            }
        }
    }

    private Event fireLicenseChanged() {
        return Notifier.notify(LICENSE_CHANGED, this);
    }

    /**
     * Fetches, validates and installs a license for orderKey. fetchLicense returns either license
     * XML or a bare numeric status. On any failure the license becomes express, which deletes the
     * local file, and a LicenseException propagates; unexpected exceptions are wrapped as
     * READ_REMOTE.
     */
    public void requestRemoteLicense(String orderKey)
            throws LicenseException {
        try {
            String xml = fetchLicense(orderKey);
            Logger.debug(this, "license fetched: " + xml);
            try {
                // The status is used as an index into LicenseErrors.values(). Example: "3" throws
                // LicenseErrors.values()[3]. A code outside the enum's range raises
                // ArrayIndexOutOfBoundsException, which the outer catch wraps as READ_REMOTE.
                int code = Integer.parseInt(xml);
                throw new LicenseException(LicenseErrors.values()[code], null);
            } catch (NumberFormatException e) {
                // not a status code, so a license was delivered
            }

            license = (License) LicenseMemento.getDefault().loadAndInstantiate(
                    new StringReader(xml));

            if (license == null) {
                throw new LicenseException(LicenseErrors.READ_REMOTE,
                        new IOException("wrong content: " + xml));
            }

            checkLicense();
            // checkStatus runs before status is overwritten with the running version, so it sees
            // the value that came in the license.
            license.checkStatus();

            license.status = Logger.VERSION;
            writeLicense();
            Logger.debug(this, "license successfully installed");
            fireLicenseChanged();

        } catch (LicenseException e) {
            setExpressLicense();
            throw e;

        } catch (Exception e) {
            setExpressLicense();
            throw new LicenseException(LicenseErrors.READ_REMOTE, e);
        }
    }

    /**
     * Follows the same sequence as requestRemoteLicense, but reads from a file. An IOException,
     * whether from reading or from writeLicense, becomes READ_LOCAL without switching to express.
     */
    public void installOfflineLicense(String fileName) throws LicenseException {
        try {
            Resource file = ResourceManager.createResource(fileName);
            license = (License) LicenseMemento.getDefault().loadAndInstantiate(
                    file.getInputStream());

            checkLicense();
            license.checkStatus();

            license.status = Logger.VERSION;
            writeLicense();
            fireLicenseChanged();

        } catch (LicenseException e) {
            setExpressLicense();
            throw e;

        } catch (IOException e) {
            throw new LicenseException(LicenseErrors.READ_LOCAL, e);
        }
    }

    /**
     * Sends the request over SOAP, and any send failure becomes NO_CONNECTION. The response field
     * value is Base64-decoded. If it contains a status element, the text between that tag and the
     * next '<' is returned, matching the shape built by getFailTag. Otherwise the text is
     * AES-decrypted with the auth field as the key and cut after the last '>'. Every decoding
     * failure is reported as WRONG_SIGNATURE.
     */
    private String fetchLicense(String orderKey) throws LicenseException {

        SoapElement request = createLicenseRequest(orderKey);
        SoapElement response = null;

        try {
            response = SoapService.sendSoap(request);
        } catch (Exception e) {
            throw new LicenseException(LicenseErrors.NO_CONNECTION, e);
        }

        try {
            // decode response
            String returnString = Base64Coder.decodeString(response.getValue("value"));
            String decPw = response.getValue("auth");
            String licenseString = "";

            // server sent a status code instead of a license
            int pos = returnString.indexOf("<status>");
            if (pos >= 0) {
                Logger.debug(this, "Problem: status: " + returnString);
                // 8 is the length of the opening status tag, so pos + 8 is where the status text
                // starts.
                int pos2 = returnString.indexOf("<", pos + 8);
                return returnString.substring(pos + 8, pos2);
            }

            // normal case
            licenseString = SecurityUtils.decryptAES(returnString, decPw);

            return licenseString.substring(0, licenseString.lastIndexOf(">") + 1);

        } catch (Exception e) {
            Logger.logInternalError(this, "Error", e);
            throw new LicenseException(LicenseErrors.WRONG_SIGNATURE, e);
        }
    }

    /**
     * Creates the parent directories before saving. remember and status reach the file only
     * through this call, so ToggleStateMemorizer and version stamping both depend on it.
     */
    private void writeLicense() throws IOException {
        Resource file = InstallDirStructurePolicy.getDefault()
                .getLocalLicenseFile();
        file.mkdirs();

        LicenseMemento.getDefault().saveState(license, file.getOutputStream());
    }

    private void deleteLocalLicenseFile() throws IOException {
        Resource file = InstallDirStructurePolicy.getDefault()
                .getLocalLicenseFile();
        file.delete();
    }

    /**
     * Writes the marshalled SOAP request to a file for offline activation. It then switches to
     * express, which deletes any local license file, until installOfflineLicense is called.
     */
    public void writeLicenseRequestFile(String fileName, String orderKey)
            throws IOException {

        File file = new File(fileName);
        BufferedWriter out = new BufferedWriter(new FileWriter(file));

        SoapElement element = createLicenseRequest(orderKey);
        String fileContent = SoapService.marshal(element);

        out.write(fileContent);
        out.close();
        setExpressLicense();
    }

    /**
     * Builds the status-only response shape that fetchLicense recognizes by its status tag.
     */
    public static String getFailTag(int status) {
        return "<license>\n  <status>" + status + "</status>\n</license>";
    }

    /**
     * The request carries the order key, the Base64-encoded OS user name as auth, and the hardware
     * key as value.
     */
    private SoapElement createLicenseRequest(String orderKey) {
        SoapElement element = new SoapElement(
                "http://license.vendor.example/Licenses", "RequestOrderKey");

        element.function = "getLicense";
        element.setValue("order", orderKey);
        element.setValue("auth",
                Base64Coder.encodeString(System.getProperty("user.name")));
        element.setValue("value", getHardwareKey(orderKey));
        return element;
    }

    /**
     * A non-updateable license must carry exactly the running version in status, which every
     * install path sets to Logger.VERSION. An updateable license skips the comparison.
     */
    private void checkVersion(int version) throws LicenseException {
        if (license == null) {
            throw new LicenseException(LicenseErrors.WRONG_VERSION);
        }

        if (!license.updateable) {
            if (license.status != version) {
                throw new LicenseException(LicenseErrors.WRONG_VERSION);
            }
        }

        return;
    }

    /**
     * The License decides which size error to throw; checkSizeWarning distinguishes retryable
     * warnings from the final limit.
     */
    private void checkRepositorySize(int size) throws LicenseException {
        license.checkRepositorySize(size);
    }

    /**
     * Checks the given <code>number</code> of repositories against the
     * limitations defined for this license.
     *
     * @param number
     *            the number of known repositories or the current one (ensure +1)
     * @throws LicenseException
     *             Indicates if too many repository instances were already
     *             created.
     */
    public void checkNumberOfRepositories(int number) throws LicenseException {
        license.checkNumberOfRepositories(number);
    }

    /**
     * Method checks whether or not remote storage is enabled for this license.
     *
     * @throws LicenseException
     *             remote storage disabled
     */
    public void checkRemoteStorageEnabled() throws LicenseException {
        if (!license.remoteStorageEnabled) {
            throw new LicenseException(LicenseErrors.HTTP_ENABLED);
        }
    }

    /**
     * Full validation for local, remote and offline licenses, in the order signature, location,
     * hardware key, expiry. A null license counts as WRONG_SIGNATURE. checkCorporateLicense omits
     * the hardware key, because a corporate license only gets one for this machine after it
     * validates.
     */
    private void checkLicense() throws LicenseException {

        if (license == null) {
            throw new LicenseException(LicenseErrors.WRONG_SIGNATURE);
        }

        // check signature
        checkSignature(license);
        checkLocation(license);
        checkHardwareKey(license);
        checkOutdated(license);
    }

    private void checkCorporateLicense(License lic)
            throws LicenseException {
        // check signature
        checkSignature(lic);
        // check location
        checkLocation(lic);
        // hardwareKey - ignoring
        checkOutdated(lic);
    }

    /**
     * Replaces the license with an unregistered default and deletes the local file so it is not
     * read again on the next start. It then notifies LICENSE_CHANGED.
     */
    private void setExpressLicense() {
        license = new License();
        license.productName = "Express Edition";
        license.productDescription = "unregistered";
        try {
            deleteLocalLicenseFile();
        } catch (IOException e) {
            // ignore
        }
        fireLicenseChanged();
    }

    /**
     * Either the current or the old signature computation is accepted, so licenses signed the old
     * way still validate.
     */
    private void checkSignature(License lic) throws LicenseException {
        if ((lic == null)
                || !(lic.getSignature().equals(lic.signature) || lic
                        .getOldSignature().equals(lic.signature))) {
            throw new LicenseException(LicenseErrors.WRONG_SIGNATURE);
        }
    }

    /**
     * Only corporate licenses are bound to a location. The file path is normalized, every
     * occurrence of "/file:" is removed, and the result must equal the location field. A null file
     * always fails.
     */
    private void checkLocation(License lic) throws LicenseException {
        if (lic.isCorporateLicense()) {
            String file = FileUtil.normalizePath((lic.file != null) ? lic.file
                    .toString() : "");
            file = file.replaceAll("/file:", "");
            if ((lic.file == null) || !file.equals(lic.location)) {
                throw new LicenseException(LicenseErrors.WRONG_LOCATION);
            }
        }
    }

    /**
     * The stored key is the AES encryption of the SHA-512 hash of this machine's hardware id. Its
     * key is the first 16 characters of the MD5 of the SHA-512 hash of the order key. The method
     * decrypts it and compares it with a freshly computed hash; decryption errors and mismatches
     * both yield INVALID_KEY.
     */
    private void checkHardwareKey(License lic) throws LicenseException {
        try {
            String hashedOrderKey = SecurityUtils.SHA512(lic.orderKey);
            String decPw = SecurityUtils.MD5(hashedOrderKey).substring(0, 16);
            String computedHWID = SecurityUtils.decryptAES(lic.hardwareKey, decPw);
            String clearHwid = SecurityUtils.getHardwareId();
            String hwid = SecurityUtils.SHA512(clearHwid);
            if (computedHWID.equals(hwid)) {
                return;
            }
        } catch (Exception e) {
            throw new LicenseException(LicenseErrors.INVALID_KEY, e);
        }
        throw new LicenseException(LicenseErrors.INVALID_KEY);
    }

    /**
     * Produces exactly the value that checkHardwareKey decrypts. It is used both in the license
     * request and to bind a corporate license.
     */
    private String getHardwareKey(String orderKey) {
        String hashedOrderKey = SecurityUtils.SHA512(orderKey);
        String decPw = SecurityUtils.MD5(hashedOrderKey).substring(0, 16);

        String hwid = SecurityUtils.SHA512(SecurityUtils.getHardwareId());
        return SecurityUtils.encryptAES(hwid, decPw);
    }

    /**
     * Non-retryable expiry errors propagate. Retryable ones only warn, and only for non-corporate
     * licenses whose remembered level is below the threshold, so the license still validates.
     */
    private void checkOutdated(License lic) throws LicenseException {
        try {
            lic.checkOutdated();

        } catch (LicenseException e) {
            if (!e.shallTryAgain()) {
                throw e;
            }
            if (!lic.isCorporateLicense()) {
                if (e.isError(LicenseErrors.OUTDATED_75_SIZE)
                        && (lic.remember < REMEMBER_75)) {
                    Logger.showMessageWithToggle(e.getI18nMessage(),
                            new ToggleStateMemorizer(lic, REMEMBER_75));
                }
                if (e.isError(LicenseErrors.OUTDATED_90_SIZE)
                        && (lic.remember < REMEMBER_90)) {
                    Logger.showMessageWithToggle(e.getI18nMessage(),
                            new ToggleStateMemorizer(lic, REMEMBER_90));
                }
            }
        }
    }

    /**
     * Keeps the acknowledged level in the license itself and persists it by rewriting the local
     * license file. If that write fails, the level lasts only until the license is reloaded.
     */
    class ToggleStateMemorizer implements IToggleStateMemorizer {

        /**
         * The license currently checked.
         */
        private final License lic;
        private final int level;

        public ToggleStateMemorizer(License lic, int level) {
            this.lic = lic;
            this.level = level;
        }

        public void rememberToggleState() {
            if (lic.remember < level) {
                lic.remember = level;
                try {
                    writeLicense();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        public boolean getToggleState() {
            if (lic.remember < level) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns true at most once per 30 days and stores the current time whenever it does. Missing
     * state stores the time and returns false, so the first run does not prompt. Non-null
     * unparsable state leaves lastAccess at 0, so it returns true and rewrites the value. Example:
     * a timestamp 31 days old gives usedDays 31, which is over 30, so true; exactly 30 days gives
     * false.
     */
    private boolean check30DaysInterval() {
        long lastAccess = 0;
        String lastChecked = StateManager.getDefault().get("expressLicense", "lastChecked");
        try {
            lastAccess = Long.parseLong(lastChecked);
        } catch (Exception e) {
            if (lastChecked == null) {
                StateManager.getDefault().add("expressLicense", "lastChecked",
                        System.currentTimeMillis() + "");
                return false;
            }
        }

        // 1000 * 3600 * 24 is 86,400,000, which fits in an int. The millisecond difference is a
        // long, so the division does not overflow.
        int usedDays = (int) ((System.currentTimeMillis() - lastAccess) / (1000 * 3600 * 24));

        if (lastAccess == 0 || usedDays > 30) {
            StateManager.getDefault().add("expressLicense", "lastChecked",
                    System.currentTimeMillis() + "");
            return true;
        }

        return false;
    }

    /**
     * Returns null until checkRegistration has assigned a license.
     */
    public ILicenseInfo getLicenseInformation() {
        return (license != null ? license : null);
    }
}
