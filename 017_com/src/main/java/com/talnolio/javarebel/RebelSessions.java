/*
 * Holds the process-wide current license and drives its loading. initialize() loads it on the
 * calling thread, or starts a daemon thread when async licensing is on and some license is
 * available. initLicensing() loads and checks the license, writes licensing.info, prints the
 * banner, then sets up the product or exits on failure if configured, and finally releases
 * awaitInit() waiters. allowReload() decides, by license kind, whether a hook may reload a class.
 * resolveLicense() is a separate one-shot path that writes its outcome to files named by the
 * caller.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.bouncycastle.jce.provider.BouncyCastleProvider;
import com.talnolio.javarebel.internalsdk.InternalFactory;
import com.talnolio.javarebel.internalsdk.LicenseIntegration;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RebelSessions {

    private static final Logger logger = LoggerFactory.getLogger("Licensing");
    private static final LicenseIntegration integration = InternalFactory.getInstance().getLicenseIntegration();

    /**
     * Both flags are read once at class load, so later changes to these settings have no effect.
     */
    private static final boolean asyncInit = LicensingSettings.isLicensingAsync();
    private static final boolean exitOnFailure = LicensingSettings.isExitOnEval();

    /**
     * Starts as an unlicensed placeholder and is replaced by initLicensing() or resolveLicense().
     * Readers should go through getLicense2() so they wait for async initialization.
     */
    private static License currentLicense = License.unlicensed();
    private static final LicenseChecker checker = new LicenseValidator();
    /**
     * Legacy-server configurations: the entry for the current license comes first, followed by any
     * fallback licenses that refreshLicenses() appends.
     */
    public static final List licenseHistory = new ArrayList();

    /* Details about the Thread that is initializing licensing */
    private static volatile boolean initializing = false;
    /**
     * Count of one, counted down in the finally block of initLicensing(), which releases threads
     * waiting in awaitInit().
     */
    private static final CountLatch initGate = new CountLatch(1);
    /**
     * Stays false on the synchronous path, so awaitInit() returns at once there.
     */
    private static volatile boolean asyncStarted = false; // for proper awaitInit() init cycle

    private static final LicenseSourceChain licenseLookup = new LicenseSourceChain();

    /**
     * Built once at class load through AccessController.doPrivileged, so the provider is
     * constructed with this code's own permissions.
     */
    public static final BouncyCastleProvider bouncyCastleProvider = (BouncyCastleProvider) AccessController
            .doPrivileged(new BouncyCastleProviderAction2());

    public static void initialize() {
        if (licenseLookup.isAnyLicenseAvailable()) {
            if (asyncInit) {
                logger.info("Using asynchronous license initialization.");
                // Marks asynchronous initialization for awaitInit() and allowReload().
                asyncStarted = true;

                // Requests a restart on the calling thread; initLicensing() requests it again if
                // the license turns out to be valid.
                initProduct();

                ClassLoader.getSystemResource("initsystemclforjrebel");

                StringReplacer.format("init/%s", new Object[] { "1" });

                // start a separate thread that loads licensing
                Thread initThread = new Thread(new LicenseInitTask());
                initThread.setDaemon(true); // meaning that the JVM won't wait for it before exiting
                initThread.start();

            } else {
                logger.info("Using synchronous license initialization (although could be benefiting of asynchronous as well).");
                initLicensing();
            }
        } else {
            logger.info("Using synchronous license initialization (no possible benefit of using asynchronous initialization)");
            initLicensing();
        }
    }

    private static void initLicensing() {
        // Read by awaitInit(); the finally block resets it, so waiters are not left looping even
        // if loading throws.
        initializing = true;
        try {
            currentLicense = loadLicense(licenseLookup);
            if (currentLicense != null) {
                writeLicenseInfo();
            }
            Banner.printBanner(currentLicense, LicensingSettings.isShowDisabledPlugins(), true);
            logConfiguration();
            // Must follow the assignment above, since it reads currentLicense to record the
            // legacy-server configuration.
            addLicenseEntry();

            if (currentLicense.isValid()) {
                checkGiveaway();
                initProduct();
                logReporting();

                if (currentLicense.isLicenseFile() && !currentLicense.isEvaluation()
                        && ((LicenseData2) currentLicense).getSeats().isFloatingSeat()) {
                    MulticastDiscovery.start();
                }
            } else {
                exitIfInvalid();
            }

        } finally {
            initializing = false;
            // Counting down in finally releases waiters even when loading throws.
            initGate.countDown();

            LicenseHooks.getInstance().reset();

            // Startup and stats messages go out only when a restart has been requested.
            if (RebelEnvironment.isRestartRequested()) {
                RebelMessaging.sendStatsIfDue();
                RebelMessaging.sendStartup();
            }
        }
    }

    /**
     * Loads through a fresh LicenseSourceChain(false) rather than the shared lookup and overwrites
     * currentLicense. With a valid license it writes the days left to evaluationFile. With an
     * invalid one it writes the joined messages to licenseFile, unless this is a validation run.
     * It returns the joined messages either way.
     */
    public static String resolveLicense(String licenseFile, String evaluationFile, boolean isValidationRun) {
        currentLicense = loadLicense(new LicenseSourceChain(false));
        if (currentLicense != null) {
            writeLicenseInfo();
        }
        Banner.printBanner(currentLicense, false, false);
        logConfiguration();
        addLicenseEntry();
        if (currentLicense.isValid()) {
            writeValidUntil(evaluationFile);
        } else if (!isValidationRun) {
            writeFile(licenseFile, currentLicense.joinMessages());
        }

        return currentLicense.joinMessages();
    }

    public static License getLicense2() {
        awaitInit(); // make sure that we are initialized first
        return currentLicense;
    }

    /**
     * Never returns null: a missing license becomes an unlicensed placeholder carrying the message
     * "No valid license found". validate() runs only when every check passes. Exceptions other
     * than LicenseException propagate to the caller.
     */
    public static License loadLicense(LicenseSource2 source) {
        License license = License.unlicensed();
        try {
            license = source.getLicense();
            if (license == null) {
                license = License.unlicensed();
                // Thrown only to reach the LicenseException catch below, which adds this message
                // to the placeholder.
                throw new LicenseException("No valid license found");
            } else {
                checker.check(license);
                license.validate();
            }
        } catch (LicenseDeniedException ex) {
            // LicenseDeniedException extends LicenseException, so this narrower catch must come
            // first. A denied license is invalidated and, unlike in the branch below, gets no
            // extra message.
            license.invalidate();
        } catch (LicenseException ex) {
            license.addMessage(ex.getMessage());
        }
        return license;
    }

    //******************
    //* ALLOW RELOADING
    //*******************

    /**
     * When various hooks try to reload something
     * @param className
     * @param isScala
     * @param isVaadin
     * @param url
     * @return
     */
    public static boolean allowReload(String className, boolean isScala, boolean isVaadin, URL url) {
        if (asyncStarted) {
            awaitInit();
        }
        License license = getLicense2();
        // An invalid license refuses the reload, or throws when fatal licensing is set.
        if (!license.isValid()) {
            if (LicensingSettings.isFatalLicensing()) {
                throw new RuntimeException("License is not valid");
            } else {
                return false;
            }
        }

        // Branches are tried in order, so a legacy-server, license-server or remoting license
        // never reaches the Scala or Vaadin restrictions below.
        if (license.isLicenseServer1()) { // legacy license server
            return LicenseClient.isLicensed();

        } else if (license.isLicenseServer2()) {
            boolean leaseValid = LicenseServerClient.getInstance().isLeaseValid();
            if (!leaseValid && LicensingSettings.isFatalLicensing()) {
                throw new RuntimeException("Lease is not valid");
            } else {
                return leaseValid;
            }

        } else if (license.isRemoting()) {
            return RemotingLicensingManager.getInstance().isReloadAllowed(className, url);

        } else if (license.isScala() && !isScala) { // Check reloading of Scala class
            logger.warnEcho("Class '" + className + "' not reloaded because your license allows reloading of Scala classes only.");
            return false;

        } else if (license.isVaadin() && !isVaadin) { // Check reloading of Vaadin widget
            return false;

        } else {
            // A license of no special kind allows reloading only when a restart has been
            // requested.
            return RebelEnvironment.isRestartRequested();
        }
    }

    // Used when waiting for async licensing initialization to complete
    public static void awaitInit() {
        // On the synchronous path initialization has finished before initialize() returns, so
        // there is nothing to wait for.
        if (!asyncStarted) {
            return;
        }

        // Loops because await() may be interrupted; the interrupt is swallowed, and the wait is
        // retried while initializing is still true.
        while (initializing) {
            try {
                // With the test flag on, each wait logs a stack trace that shows which caller is
                // blocked.
                if (ConfigValues.getBooleanProperty("rebel.enable_test_hacks", false)) {
                    logger.error("Waiting for licensing initialization to complete.", new Exception());
                }
                initGate.await();
            } catch (InterruptedException e) {
            }
        }
    }

    public static boolean isInitializing() {
        return initializing;
    }

    //********
    //* MISC
    //********

    private static void exitIfInvalid() {
        // Exits the JVM with status 1 only when exit-on-failure was set at class load.
        if (exitOnFailure) {
            System.exit(1);
        }
    }

    private static void checkGiveaway() {
        if (currentLicense.isLicenseServer1()) {
            LicenseClient.isLicensed();
        }
    }

    private static void initProduct() {
        LicensingSettings.requestRestart();
    }

    private static void logConfiguration() {
        logger.info("JRebel is running with the following internal licensing configuration:");
        currentLicense.logDetails();
    }

    private static void logReporting() {
        integration.logReporting("License type: " + currentLicense.getTypeName());
        integration.logReporting("License platform: " + currentLicense.getPlatformName());
        if (currentLicense.isOpenSource()) {
            integration.logReporting("Giveaway: OSS");
        }
    }

    private static void writeLicenseInfo() {
        LicenseFileWriter.writeLicenseFile(currentLicense);
    }

    private static void addLicenseEntry() {
        if (currentLicense.isLicenseServer1()) {
            // The cast throws ClassCastException if a legacy-server license is not a
            // LicenseServerLicense.
            licenseHistory.add(new LicenseServerConfig((LicenseServerLicense) currentLicense));
            refreshLicenses();
        }
    }

    public static void refreshLicenses() {
        try {
            // Trims the list back to its first entry before re-adding fallbacks, so repeated
            // refreshes do not pile up duplicates; an empty list is left as is.
            while (licenseHistory.size() > 1) {
                //remove all but the initial one
                licenseHistory.remove(licenseHistory.size() - 1);
            }
            UserLicense[] fallbackLicenses = FallbackLicenses.getFallbackLicenses();
            // With no fallbacks the list keeps only its first entry.
            if (fallbackLicenses == null) {
                return;
            }
            for (int i = 0; i < fallbackLicenses.length; i++) {
                // Each fallback's license bytes are deserialized into a settings map. A failure
                // stops the loop and is logged, leaving the fallbacks added so far.
                Map data = (Map) ByteCodec.deserialize(fallbackLicenses[i].getLicense());
                licenseHistory.add(new LicenseServerConfig(data));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    private static void writeValidUntil(String evaluationFile) {
        if (evaluationFile != null && currentLicense.isEvaluation()) {
            long current = Calendar.getInstance().getTimeInMillis();
            // Days are counted up to getValidFrom(), the date the expiry check uses. Example: 36
            // hours left gives 36/24 = 1 by integer division, plus 1 for today, so 2 is written.
            // Because division truncates toward zero, 12 hours past also writes 1.
            long diff = currentLicense.getValidFrom().getTimeInMillis() - current;

            // days left, counting the current day
            writeFileValue(evaluationFile, String.valueOf((diff / (1000l * 60 * 60 * 24)) + 1));
        }
    }

    private static void writeFile(String fileName, String content) {
        writeFileValue(fileName, content);
    }

    private static void writeFileValue(String fileName, Object content) {
        // Deleting and recreating the file first clears earlier content; a creation failure is
        // only echoed, and writing is still attempted.
        recreateFile(fileName);
        writeContent(fileName, content);
    }
    
    private static void recreateFile(String fileName) {

        try {
            File file = new File(fileName);
            // The result of delete() is ignored, so a missing file causes no error.
            file.delete();
            file.createNewFile();
        } catch (IOException e) {
            logger.echo("Could not create " + fileName + ": " + e.getMessage());
            logger.debug(null, e);
        }
    }

    /**
     * println adds a line separator after the value. An IOException from opening the file is
     * swallowed, which can leave the recreated file empty.
     */
    private static void writeContent(String fileName, Object content) {
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileOutputStream(fileName));
            pw.println(content);
            pw.flush();
        } catch (IOException e) {
        } finally {
            StreamUtil.closeQuietly(pw);
        }
    }

    // Package access for LicenseInitAction to call
    static void initLicensingInBackground() {
        initLicensing();
    }

    // Package access for the LicenseInitAction log error message
    static Logger getLogger() {
        return logger;
    }
}
