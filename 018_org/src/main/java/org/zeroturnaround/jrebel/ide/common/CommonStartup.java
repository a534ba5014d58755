/*
 * Runs the IDE plugin's startup in two guarded phases. criticalStart initializes the client
 * adapter and registers the IdeInstance; start calls criticalStart first, then runs a fixed
 * sequence of detection, agent switching, notification and preference steps. Static AtomicBoolean
 * flags make each phase run at most once for the life of the class, whichever subclass instance
 * calls it. Subclasses supply the IDE-specific pieces through four abstract hooks. The static
 * helpers compare current client settings with stored preferences and write only when a value
 * changed, and getLicenseChangeListeners supplies a one-shot listener that prompts the user to
 * check startup settings once licensing completes.
 */
package org.zeroturnaround.jrebel.ide.common;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.HibernateDetector;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsImpl;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UpgradeToJRebel7Notifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.utils.RebelBaseUtils;

public abstract class CommonStartup {
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);

  /**
   * Static, so shared by every subclass and instance; getAndSet(true) lets only the first caller
   * through.
   */
  private static AtomicBoolean criticalStarted = new AtomicBoolean(false);
  private static AtomicBoolean started = new AtomicBoolean(false);

  /**
   * Called to set up IdeInstance as soon as possible
   */
  public void criticalStart() {
    if (criticalStarted.getAndSet(true)) {
      return;
    }

    // The subclass adapter hook runs before the IdeInstance is created and registered, so instance
    // creation happens with the adapter already initialized.
    initJRebelClientAdapter();
    IdeInstance.setInstance(createAndGetIdeInstance());
  }

  /**
   * Called to set up other things
   */
  public void start() {
    // The flag is set before any work is done, so a start that fails partway is not retried.
    if (started.getAndSet(true)) {
      return;
    }

    // Just in case it wasn't done yet
    criticalStart();

    // Steps run in order inside one try, and an exception in any step skips all later ones and is
    // only logged. switchToGriffinAgentIfRequired runs before setFirstInstallTimestamp, so it sees
    // the timestamp state from before this call; writePluginVersionToPrefs runs last, so after one
    // complete start a recent version is recorded and later starts never switch agents.
    try {
      HibernateDetector.getInstance().start();
      RebelBaseUtils.detectLogFiles();
      switchToGriffinAgentIfRequired();
      JRebelClientSettings.setFirstInstallTimestamp();
      UserNotifications.getInstance().addUserNotificationRenderer(getUserNotificationRenderer());
      initJvmCache();
      performNeededMigrations();
      RebelBaseUtils.checkRebelFolderSource();
      SupportDialogOnboardingNotifier.show();
      saveNotificationEnablementToPrefs();
      saveAgentSourceToPrefs();
      writePluginVersionToPrefs();
      log.info("started successfully");
    } catch (Exception e) {
      log.warn("unexpected exception", e);
    }
  }

  @NotNull
  protected abstract IdeInstance createAndGetIdeInstance();

  protected abstract void initJvmCache();

  @NotNull
  protected abstract UserNotificationRenderer getUserNotificationRenderer();

  protected abstract void initJRebelClientAdapter();

  @NotNull
  public static List<Watcher.Listener> getLicenseChangeListeners() {
    // Once the user has visited the startup settings while activated, no listener is needed and an
    // empty list is returned.
    if (PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
      return Collections.<Watcher.Listener>emptyList();
    }

    // show notification to guide the user to the startup settings page post licensing
    Watcher.Listener verifySettingsListener = new Watcher.Listener() {
      @Override
      public void licenseStatusChanged(LicensingStatus newStatus) {
        // Loading statuses are ignored, so the listener stays registered until licensing settles.
        if (newStatus.isLoading()) { // started loading
          return;
        }
        // valid status at this point indicates that the licensing is complete
        if (newStatus.isValid()) {
          LicenseNotifier.sendVerifyStartupSettingsNotification();
        }
        // either way we are done with this listener
        Watcher.removeLicenseChangeListener(this);
      }
    };
    // The listener removes itself on its first non-loading status, so each returned listener sends
    // the notification at most once.
    return Collections.singletonList(verifySettingsListener);
  }

  /**
   * We should indicate what we were started with in {@link org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper}
   */
  static void saveNotificationEnablementToPrefs() {
    // The preference stores the disabled flag, the inverse of isNotificationsEnabled, and is
    // written only when the two differ: notifications enabled with the pref at true sets the pref
    // to false.
    final BooleanPreference notificationsPref =
        PreferencesWrapper.getInstance().getBooleanPref("ide.notifications.disabled", false);
    boolean notificationsDisabled = !JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled();
    log.trace("Notifications enablement: prefs: {}, actual: {}", notificationsPref.getValue(), notificationsDisabled);
    if (! notificationsPref.getValue().equals(notificationsDisabled)) {
      log.trace("Updating prefs to value {}", notificationsDisabled);
      notificationsPref.setValue(notificationsDisabled);
    }
  }

  /**
   * Save the agent source to prefs when an agent selection is known.
   */
  public static void saveAgentSourceToPrefs() {
    StringPreference sourcePref = PreferencesWrapper.getInstance().getStringPref("ide.agent.source", "");
    JRebelClientSettings.AgentSelection selection = JRebelClientAdapter.getInstance().getClientSettings().getAgentSelection();
    // EXTERNAL maps to external and every other selection to embedded. A null selection writes
    // nothing, and a known selection is written only when it differs from the stored value.
    final String newValue = (selection == JRebelClientSettings.AgentSelection.EXTERNAL) ? "external" : "embedded";
    if (selection != null && !sourcePref.getValue().equals(newValue)) {
      log.trace("Saving agent source pref {} to {}:{}", sourcePref.getValue(), selection, newValue);
      sourcePref.setValue(newValue);
    }
  }

  static void writePluginVersionToPrefs() {
    String pluginVersionAsString = JRebelClientAdapter.getInstance().getClientSettings().getProperty("rebel.version");
    Version pluginVersion = new Version(pluginVersionAsString);

    // The recent version is overwritten on every start, while the newest only moves forward or is
    // set when absent: with 7.2 stored as newest and this plugin at 7.0, recent becomes 7.0 and
    // newest stays 7.2.
    JRebelClientSettings.setIdeRecentInstalledVersion(pluginVersion);
    Version newestVersion = JRebelClientSettings.getIdeNewestInstalledVersion();
    if (newestVersion == null || pluginVersion.isAfter(newestVersion)) {
      JRebelClientSettings.setIdeNewestInstalledVersion(pluginVersion);
    }
  }

  /**
   * Switches to the griffin agent if:
   * 1. no JR7 version was recorded as installed before, and
   * 2. either a first installation timestamp exists, or an agent other than griffin is selected.
   */
  static void switchToGriffinAgentIfRequired() {
    boolean shouldSwitchToGriffinAgent = shouldSwitchToGriffinAgent();
    if (shouldSwitchToGriffinAgent) {
      JRebelClientAdapter.getInstance().getClientSettings().switchJRebelClientToGriffin();
      log.debug("Successfully switched to newer JRebel agent");
    }
    // The notifier learns whether this start switched agents before it is shown, so it is shown
    // either way.
    UpgradeToJRebel7Notifier.setValidUpgrader(shouldSwitchToGriffinAgent);
    UpgradeToJRebel7Notifier.show();
  }

  /**
   * See {@link #switchToGriffinAgentIfRequired} javadoc
   */
  static boolean shouldSwitchToGriffinAgent() {
    // Checks run in priority order: any recorded recent version vetoes a switch even when a
    // timestamp or a non-griffin selection exists, and with no timestamp a null selection yields
    // false.
    if (JRebelClientSettings.getIdeRecentInstalledVersion() != null) {
      log.debug("Not switching to Griffin as have used JRebel7 before.");
      return false;
    }
    if (JRebelClientSettings.getFirstInstallTimestamp() != null) {
      log.debug("Trying to switch to newer JRebel agent as we have trace of installation timestamp.");
      return true;
    }
    JRebelClientSettings.AgentSelection agentSelection = JRebelClientAdapter.getInstance().getClientSettings().getAgentSelection();
    if (agentSelection != null && !JRebelClientSettings.AgentSelection.GRIFFIN.equals(agentSelection)) {
      log.debug("Trying to switch to newer JRebel agent as griffin agent was not selected.");
      return true;
    }
    log.trace("Didn't have to switch to newer agent");
    return false;
  }

  private static void performNeededMigrations() {
    // A null default keeps an unwritten pref absent, so isPresent tells whether the flag was ever
    // stored; the migration writes it, so it repeats only until it has completed once.
    final BooleanPreference sourcePref = PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", null /*absent by default*/);
    if (!sourcePref.isPresent()) {
      migrateSeenFirstReload();
    }
  }
  private static void migrateSeenFirstReload() {
    // derive the "seen first reload" flag from the total reload count in the local stats
    Runnable migrationRun = new Runnable() {
      @Override
      public void run() {
        // A total redeploy count of 3 stores true; a count of 0 stores false.
        long reloadCount = new MetricsStatisticsImpl(JRebelCommon.getUserHomeDir(), false)
            .getTotalRedeployCount();
        log.info("Reloads done as per stats: {}", reloadCount);
        PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", null /*absent by default*/)
            .setValue(reloadCount > 0);
      }
    };
    Thread migrationThread = new Thread(migrationRun);
    migrationThread.setDaemon(true);
    migrationThread.setName("seen-first-reload-migration");
    migrationThread.run();
  }
}
