/*
 * Runs the IDE plugin's startup in two stages. criticalStart initialises the client adapter, the
 * IDE instance and the JVM cache, and start calls it first before running a fixed sequence of
 * setup steps inside one try block. An exception in that block is logged as a warning and skips
 * every step after it. Several steps copy client settings into preferences, others register
 * license-status listeners or schedule delayed work on the shared executor. Subclasses supply the
 * IDE-specific parts through the abstract hooks, and the static flags let each stage run at most
 * once no matter which instance calls it.
 */
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.common.util.HibernateDetector;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.common.util.RebelBaseUtils;
import org.zeroturnaround.http.ProxySettings;
import org.zeroturnaround.http.standard.HttpProxyHolder;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetrics;
import org.zeroturnaround.jrebel.client.metrics.MetricsConsent;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager;
import org.zeroturnaround.jrebel.client.nightly.NightlyLookupListener;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseExpiringNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.OfflineLeaseNotification;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.utils.AutoRenewOfflineSeatScheduler;
import org.zeroturnaround.jrebel.ide.common.utils.update.JRebelPluginUpdate;

public abstract class CommonStartup {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);

  /**
   * Static, so it is shared by every instance and subclass, and getAndSet lets only the first
   * caller through even when calls are concurrent.
   */
  private static AtomicBoolean criticalStarted = new AtomicBoolean(false);
  /**
   * Kept apart from criticalStarted, so start still works after criticalStart has already run on
   * its own; its inner criticalStart call then returns at once.
   */
  private static AtomicBoolean started = new AtomicBoolean(false);

  void addLicenseChangeListeners() {
    // Each listener reacts only when the reported status is valid.
    Watcher.listenForRealLicenseStatusOnce(newStatus -> {
      if (newStatus.isValid()) {
        LicenseNotifier.sendVerifyStartupSettingsNotification();
      }
    });

    // The migration listener sets this flag itself, so later startups stop registering it once it
    // has run.
    if (!getHasMigratedAutorenewPreference().getValue()) {
      Watcher.listenForRealLicenseStatusOnce(createAutorenewPrefMigrateListener());
    }

    // reset expired license popup if license becomes valid again
    Watcher.listenForRealLicenseStatusOnce(newStatus -> {
      if (newStatus.isValid()) {
        LicenseNotifier.resetExpiredLicenseNotificationShowing();
      }
    });
  }

  /** One-time migration of the keep-offline preference based on the current license */
  private static Watcher.Listener createAutorenewPrefMigrateListener() {
    return new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus newStatus) {
        // Defaults to false; it takes the lease's offline flag only when license-server
        // autorenew-offline is on and the status is valid. For example, autorenew offline with a
        // valid offline lease gives true.
        boolean keepOfflineMigrated = false;
        if (AutoRenewOfflineSeatScheduler.isLSAutorenewOffline() && newStatus.isValid()) {
          keepOfflineMigrated = newStatus.license.isOfflineLease();
        }
        BooleanPreference pref = PreferencesWrapper.getInstance()
            .getBooleanPref("licensing.ls.keep-offline", false);
        // A value the user already stored is kept; only an absent preference is filled in.
        if (!pref.isPresent()) {
          pref.setValue(keepOfflineMigrated);
        }
        // Set whether or not the preference was written, which marks the migration done.
        getHasMigratedAutorenewPreference().setValue(true);
      }
    };
  }

  private static BooleanPreference getHasMigratedAutorenewPreference() {
    return PreferencesWrapper.getInstance()
        .getBooleanPref("ide.licensing.has-ran-autorenew-migrate", false);
  }

  /**
   * The preference stores the inverse of the client setting and is written only when they differ.
   * For example, notifications enabled in settings gives disabled=false, so a stored true is
   * overwritten with false.
   */
  static void saveNotificationEnablementToPrefs() {
    BooleanPreference notificationsPref =
        PreferencesWrapper.getInstance().getBooleanPref("ide.notifications.disabled", false);
    boolean notificationsDisabled = !JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled();
    log.trace("Notifications enablement: prefs: {}, actual: {}", notificationsPref.getValue(), notificationsDisabled);
    if (!notificationsPref.getValue().equals(notificationsDisabled)) {
      log.trace("Updating prefs to value {}", notificationsDisabled);
      notificationsPref.setValue(notificationsDisabled);
    }
  }

  public static void saveAgentSourceToPrefs() {
    StringPreference sourcePref = PreferencesWrapper.getInstance().getStringPref("ide.agent.source", "");
    JRebelClientSettings.AgentSelection selection = getIdeAgentSelection();
    // Any selection other than EXTERNAL maps to "embedded", but a null selection is filtered out
    // below, so nothing is written in that case.
    String newValue = selection == JRebelClientSettings.AgentSelection.EXTERNAL ? "external" : "embedded";
    if (selection != null && !sourcePref.getValue().equals(newValue)) {
      log.trace("Saving agent source pref {} to {}:{}", sourcePref.getValue(), selection, newValue);
      sourcePref.setValue(newValue);
    }
  }

  private static JRebelClientSettings.AgentSelection getIdeAgentSelection() {
    return JRebelClientAdapter.getInstance().getClientSettings().getAgentSelection();
  }

  private static void switchIdeToGriffin() {
    JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
  }

  static void writePluginVersionToPrefs() {
    String pluginVersionAsString = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
    // A malformed version string is logged and leaves both version preferences untouched.
    if (!Version.isValidVersionFormat(pluginVersionAsString)) {
      log.warn("Invalid plugin version: '{}', settings: {}", pluginVersionAsString, JRebelClientAdapter.getInstance().getClientSettings());
      return;
    }
    Version pluginVersion = new Version(pluginVersionAsString);
    // The recent version is always overwritten, but the newest one only rises. For example, with
    // newest 2.0 and plugin 1.5, recent becomes 1.5 and newest stays 2.0.
    JRebelClientSettings.setIdeRecentInstalledVersion(pluginVersion);
    Version newestVersion = JRebelClientSettings.getIdeNewestInstalledVersion();
    if (newestVersion == null || pluginVersion.isAfter(newestVersion)) {
      JRebelClientSettings.setIdeNewestInstalledVersion(pluginVersion);
    }
  }

  /**
   * Switch to griffin agent if the LEGACY agent is selected,
   * and notify the user about the switch.
   */
  static void switchToGriffinAgentFromEmbeddedLegacy() {
    // Only a LEGACY selection triggers the switch and the one-time info notification; other
    // selections leave settings unchanged.
    final boolean shouldSwitchToGriffinAgent = shouldSwitchToGriffinAgent();
    if (shouldSwitchToGriffinAgent) {
      switchIdeToGriffin();
      log.debug("Successfully switched to newer JRebel agent");


      final String title = "Switched to JRebel Agent";
      final String body =
        "JRebel has switched Legacy Agent to JRebel Agent.<br><br>"
          + HtmlUtils.link("https://vendor.example/goodbye-legacy-agent/", "More information");

      UserNotifications.getInstance()
        .startNotification(Repeat.ONCE, Area.JREBEL, Level.INFO)
        .setMessage(new HtmlMessageProducer(title,body))
        .immediate().send();
    }
  }

  private static boolean shouldSwitchToGriffinAgent() {
    final JRebelClientSettings.AgentSelection agentSelection = getIdeAgentSelection();

    if (JRebelClientSettings.AgentSelection.LEGACY == agentSelection) {
      log.debug("Trying to switch to JRebel Agent as Legacy agent was selected.");
      return true;
    }
    log.trace("Didn't have to switch to griffin agent");
    return false;
  }

  private static void performNeededMigrations() {
    // The null default lets isPresent tell a never-stored value apart from a stored false.
    final BooleanPreference seenFirstReloadPref =
            PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", null);
    if (!seenFirstReloadPref.isPresent()) {
      migrateSeenFirstReload();
    }
  }

  /**
   * Initialises the seen-first-reload preference from the recorded reload count:
   * it becomes true when reloads have already been done.
   */
  private static void migrateSeenFirstReload() {
    // Runs on the shared executor rather than inline, so the preference may still be absent just
    // after start returns.
    final Runnable migrationRun = new Runnable() {
      @Override
      public void run() {
        final MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
        final long reloadCount = statistics.getTotalRedeployCount(System.currentTimeMillis());
        log.info("Reloads done as per stats: {}", reloadCount);
        PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", null)
                .setValue(reloadCount > 0);
      }

    };
    SharedScheduler.getExecutor().execute(migrationRun);
  }

  public void criticalStart() {
    // The three hooks run in this order, and only on the first call.
    if (criticalStarted.getAndSet(true)) return;
    initJRebelClientAdapter();
    IdeInstance.setInstance(createAndGetIdeInstance());
    initJvmCache();
  }

  public void start() {
    // The flag is set before any work, so a start whose try block failed is not retried.
    if (started.getAndSet(true)) return;
    criticalStart();
    try {
      // The proxy is taken from client settings before any of the later steps run.
      HttpProxyHolder.getInstance().setProxy(JRebelClientAdapter.getInstance().getClientSettings());
      Watcher.init();
      HibernateDetector.getInstance().start();
      RebelBaseUtils.detectLogFiles();
      UserNotifications.getInstance().addUserNotificationRenderer(getUserNotificationRenderer());

      // Runs before saveAgentSourceToPrefs, so the saved source reflects the selection after any
      // switch away from LEGACY.
      switchToGriffinAgentFromEmbeddedLegacy();

      JRebelClientSettings.setFirstInstallTimestamp();
      performNeededMigrations();

      RebelBaseUtils.checkRebelFolderSource();

      SupportDialogOnboardingNotifier.show();

      saveNotificationEnablementToPrefs();

      saveAgentSourceToPrefs();

      // store plugin version at every startup
      writePluginVersionToPrefs();

      startNewVersionCheck();

      scheduleExternalAgentValidation();

      lookupLatestNightly();

      IdeMetrics.init();

      initIdeStatsSending();

      SharedScheduler.init();

      OfflineLeaseNotification.init();
      new LicenseExpiringNotifier().init();
      LicenseNotifier.init();
      addLicenseChangeListeners();
      // The offline-seat auto-renew scheduler is started only for the Eclipse product.
      if (Product.ECLIPSE.equals(JRebelClientAdapter.getInstance().getClientSettings().getProduct())) {
        AutoRenewOfflineSeatScheduler.getInstance().initialize();
      }
      // MetricsConsent receives a callback that hands the dialog over to the subclass hook.
      MetricsConsent.init(callback -> showMetricsConsentDialog(callback));
      saveProxySettingsToPreferences();
      // Reached only when no earlier step threw; the default hook does nothing.
      startupComplete();
      log.info("started successfully");
    } catch (Exception e) {
      // Catching here means one failing step stops the rest of startup without propagating to the
      // caller.
      log.warn("unexpected exception", e);
    }
  }

  private void saveProxySettingsToPreferences() {
    // Without a license server URL no proxy settings are looked up or saved.
    String urlStr = RebelConf.getProperty("rebel.license.url");
    if (urlStr == null) {
      log.debug("No License Server URL - Disabled forwarding proxy properties!");
      return;
    }

    // A malformed URL or a failed lookup is logged as an error and not rethrown, so start still
    // goes on to startupComplete.
    try {
      URL theUrl = new URL(urlStr);
      JRebelClientSettings clientSettings = JRebelClientAdapter.getInstance().getClientSettings();
      ProxySettings proxySettings = clientSettings.getProxyFor(theUrl);
      log.info("Save proxy settings to preferences: {}", proxySettings);
      PreferencesHelper.saveProxySettings(proxySettings);
    } catch (Exception e) {
      log.error("Error saving proxy settings to preferences", e);
    }
  }

  private void scheduleExternalAgentValidation() {
    // Validation runs 5 seconds after scheduling, off the calling thread.
    SharedScheduler.getExecutor().schedule(() -> validateExternalAgent(), 5, TimeUnit.SECONDS);
  }

  final void validateExternalAgent() {
    JRebelClientSettings.AgentSelection agentSelection = getIdeAgentSelection();
    log.debug("Current agent selection is {}", agentSelection);
    // Only an external agent path is validated; calling equals on the constant also handles a null
    // selection.
    if (JRebelClientSettings.AgentSelection.EXTERNAL.equals(agentSelection)) {
      String externalAgentPath = JRebelClientAdapter.getInstance().getClientSettings().getExternalAgentPath();
      log.debug("External agent path is {}", externalAgentPath);
      AgentValidationUtil.validateJRebelPath(externalAgentPath);
    }
  }

  /** See {@link IdeInstance#setInstance(IdeInstance)} */
  @NotNull protected abstract IdeInstance createAndGetIdeInstance();

  /**
   * Called last in criticalStart, after the IDE instance has been set.
   */
  protected abstract void initJvmCache();

  /**
   * The returned renderer is registered with UserNotifications during start, before any startup
   * notification is sent.
   */
  @NotNull protected abstract UserNotificationRenderer getUserNotificationRenderer();

  /**
   * The first step of criticalStart, run before the IDE instance is created.
   */
  protected abstract void initJRebelClientAdapter();

  /**
   * Called during start right after IdeMetrics.init.
   */
  protected abstract void initIdeStatsSending();

  protected void startupComplete() {
  }

  /**
   * Invoked through MetricsConsent, which passes the callback for the dialog's result.
   */
  protected abstract void showMetricsConsentDialog(MetricsConsent.DialogResultCallback callback);

  protected void lookupLatestNightly() {
    // The default refreshes nightly lookup with a listener that ignores the result; subclasses may
    // override it.
    NightlyDownloadManager.getInstance().refresh(NightlyLookupListener.NOP_LISTENER);
  }

  /** Checks for a newer plugin version after a delay */
  private void startNewVersionCheck() {
    // Runs 30 seconds after scheduling and asks the subclass factory for a new update checker when
    // it fires.
    SharedScheduler.getExecutor().schedule(() -> createPluginUpdateCheck().startNewVersionCheck(), 30, TimeUnit.SECONDS);
  }

  protected abstract JRebelPluginUpdate createPluginUpdateCheck();

}
