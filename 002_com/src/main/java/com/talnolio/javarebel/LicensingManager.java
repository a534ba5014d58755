/*
 * Holds the license for the whole process and drives its startup. initLicensing runs
 * initSynchronously on the calling thread, or, when a server license is possible and async init is
 * enabled, submits it to the lease manager's executor. initSynchronously loads the license, prints
 * the banner and releases the init latch. After that it schedules lease renewal, sends stats and
 * IDE notifications, and may exit the JVM when the license is invalid. getLicense waits on the
 * latch only after an async start has been flagged, so callers then see the loaded license instead
 * of the empty placeholder.
 */
package com.talnolio.javarebel;

import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.zeroturnaround.javarebel.IDENotifications.IDENotificationLevel;
import org.zeroturnaround.javarebel.IDENotifications.IDENotificationType;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public class LicensingManager implements LicensingSettingNames {

  static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  /**
   * Both flags are read once, at class load.
   */
  private static final boolean ASYNC_INIT = PluginConfig.getSetting("rebel.licensing.async", true);
  private static final boolean EXIT_ON_FAILURE = LicensingConfig.isExitEval();

  /**
   * Starts as an empty placeholder and is replaced by initSynchronously. It is volatile so that
   * readers on other threads see the replacement.
   */
  private volatile static LicenseInfo license = LicenseInfo.createEmpty();
  private final static CompositeLicensingSource licenseLoader = new CompositeLicensingSource(
          new RemotingLicensingSource()
  );
  /**
   * Set before the task is submitted, so any awaitInit call made after initLicensing returns
   * blocks until loading finishes.
   */
  private volatile static boolean asyncStarted = false;

  private static UsageReporter runtime;
  /**
   * A single-use latch, counted down in a finally block, so waiters are released even if loading
   * or banner printing throws.
   */
  private final static CountDownLatch initLatch = new CountDownLatch(1);

  /**
   * Lazily creates the reporter and is synchronized so only one instance is made.
   */
  public static synchronized UsageReporter getRuntime() {
    if (runtime == null) {
      runtime = new UsageReporter();
    }
    return runtime;
  }

  static public void initLicensing() {
    if (licenseLoader.hasServerLicense()) {
      if (ASYNC_INIT) {
        LOG.info("Using asynchronous license initialization.");
        asyncStarted = true;
        // Message types and the SDK are prepared on the calling thread before the work moves to
        // the executor.
        UsageReporter.initMessageTypes();
        SDKLicensingImpl.preload();
        // The init action runs without the security manager and logs its own failures, so a
        // failure never reaches the executor.
        LeaseManager.getInstance().execute(() -> SecurityController.doWithoutSecurityManager(new LicensingInitAction()));
      } else {
        LOG.info("Using synchronous license initialization (although could be benefiting of asynchronous as well).");
        initSynchronously();
      }
    } else {
      LOG.info("Using synchronous license initialization (no possible benefit of using asynchronous initialization)");
      initSynchronously();
    }
  }

  static void initSynchronously() {
    try {
      license = SDKLicensingImpl.loadLicense(licenseLoader);
      Banner banner = new Banner();
      if (!LogSettings.isShowPlugins()) {
        banner.disableConsoleEcho();
      }
      if (LogConfig.isMinimizeBanner()) {
        banner.useCompactMode();
      }
      banner.printBanner(license);
      logConfiguration();
    } finally {
      // getRuntime() here also creates the reporter, which keeps the later direct uses of the
      // runtime field non-null.
      initLatch.countDown();
      getRuntime().getMetrics().persistVmStatsProperties();
    }

    // Records whether a lease failure was already reported to the IDE, so the console error below
    // is not sent a second time.
    boolean shownInBanner = false;
    if (license.isValid()) {
      // Lease renewal is scheduled only for a valid license that came from the license server as a
      // ServerLicenseInfo.
      if (license.getSource() == LicenseOrigin.LICENSE_SERVER && license instanceof ServerLicenseInfo) {
        LeaseUpdater2.schedule();
      }
    } else {
      shownInBanner = notifyLeaseFailure(license);
    }

    if (PluginConfig.isActive()) {
      if (PluginConfig.isStats()) {
        runtime.sendStartup();
        runtime.sendStats();
        runtime.sendTechStack();
      }
      if (!license.isValid() && !shownInBanner && license.getValidator() != null) {
        IDENotificationsFactory.getInstance().consoleNotify(null, license.getValidator().getMessage(),
            IDENotificationLevel.ERROR, IDENotificationType.LICENSING_ERROR);
      }
      IDENotificationsFactory.getInstance().notify(null, null, IDENotificationLevel.OFF, IDENotificationType.STARTED_CALLBACK);
    }

    // Exit is checked last, so stats and IDE notifications are still sent for an invalid license.
    if (!license.isValid()) {
      exitIfRequired();
    }
  }

  /**
   * Acts only on an expired license from the license server, and returns true once the IDE
   * notification is sent. For example, a description "No seats left." with a call to action
   * "Contact admin." produces "Failed to obtain seat. No seats left.", then a blank line, then
   * "Contact admin.".
   */
  private static boolean notifyLeaseFailure(LicenseInfo fallbackLicense) {
    if (fallbackLicense.getSource() != LicenseOrigin.LICENSE_SERVER || !fallbackLicense.isExpired()) {
      return false;
    }
    LOG.info("Sending IDE notifications for 'notifyLSInitializationFailed'.");
    LicensingMessage licenseMessage = fallbackLicense.getValidator().getLicensingMessage();
    String contentMsg = "Failed to obtain seat. " + licenseMessage.getDescription();
    if (!StringUtils.isEmpty(licenseMessage.getCallToAction())) {
      contentMsg += "\n\n" + licenseMessage.getCallToAction();
    }
    IDENotificationsFactory.getInstance().notify("JRebel license server failure", contentMsg, IDENotificationLevel.ERROR, IDENotificationType.LICENSE_SERVER_LEASE_OBTAIN_FAILURE);
    return true;
  }

  public static LicenseInfo getLicense() {
    awaitInit();
    return license;
  }

  /**
   * Returns false for a disallowed reload unless fatal licensing is configured, in which case it
   * throws.
   */
  public static boolean checkReloadable(Set<ClassReloadDto> classReloads) {
    if (!isReloadAllowed(classReloads)) {
      if (LicensingConfig.isFatalLicensing()) {
        throw new RuntimeException("Class reloading should be enabled");
      }
      return false;
    }
    return true;
  }

  /**
   * Checks in this order: license validity, then the remoting manager for remoting licenses, and
   * otherwise whether the plugin is active.
   */
  private static boolean isReloadAllowed(Set<ClassReloadDto> classReloads) {
    LicenseInfo license = getLicense();
    if(!license.isValid()) {
      if (LicensingConfig.isFatalLicensing()) {
        throw new RuntimeException("License is not valid");
      }
      return false;
    }
    if (license.getSource() == LicenseOrigin.REMOTING) {
      return RemotingLicensingManager.getInstance().allowReload(classReloads);
    }
    return PluginConfig.isActive();
  }

  /**
   * Returns at once if async init was never started, so in that case it does not wait for
   * anything. An interrupt while waiting restores the thread's interrupt flag and is rethrown
   * wrapped in a RuntimeException.
   */
  static void awaitInit() {
    if (!asyncStarted) {
      return;
    }
    try {
      initLatch.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
  }

  private static void exitIfRequired() {
    if (EXIT_ON_FAILURE) {
      // Exit status 1 marks the licensing failure.
      System.exit(1);
    }
  }

  private static void logConfiguration() {
    LOG.info("JRebel is running with the following internal licensing configurationLicenseUtils:");
    LOG.info("    License valid? " + license.isValid());
    LOG.info("    License type: " + license.getLicenseTypeName());
    LOG.info("    License source: " + license.getSourceName());
    LOG.info("    License valid from: " + CalendarUtils.formatDate(license.getValidFrom()));
    LOG.info("    License valid until: " + CalendarUtils.formatDate(license.getValidUntil()));
    LOG.info("JRebel version: {}", PluginConfig.getSpecificationVersion());
    LOG.info("Java version: {}, name: {}, info: {}, arch: {}",
        System.getProperty("java.runtime.version"),
        System.getProperty("java.vm.name"),
        System.getProperty("java.vm.info"),
        System.getProperty("os.arch")
    );
  }

  /**
   * Package-private entry point used by LicensingInitAction on the executor thread.
   */
  static void initSynchronouslyInternal() {
    initSynchronously();
  }
}
