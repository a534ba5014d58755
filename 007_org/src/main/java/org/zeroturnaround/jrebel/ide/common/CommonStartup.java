/*
 * Runs IDE plugin startup in two phases: criticalStart initializes the client adapter, registers
 * the IDE instance and fills the JVM cache, and start runs criticalStart and then proxy, license
 * watcher, notification, agent selection, preference and metrics setup, plus delayed and
 * background checks. Static AtomicBoolean flags make each phase run at most once for all instances
 * of any subclass. Subclasses supply the IDE-specific parts through the abstract hooks. Order
 * inside start matters: the Griffin switch decision reads the recent installed version and
 * first-install timestamp before later steps write those values.
 */
package org.zeroturnaround.jrebel.ide.common;

import static org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.getIdeNewestInstalledVersion;
import static org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.getIdeRecentInstalledVersion;
import static org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.setIdeNewestInstalledVersion;
import static org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.setIdeRecentInstalledVersion;

import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.JavaVersion;
import org.zeroturnaround.bundled.org.apache.commons.lang3.SystemUtils;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.common.util.AgentValidationUtil;
import org.zeroturnaround.common.util.HibernateDetector;
import org.zeroturnaround.common.util.RebelBaseUtils;
import org.zeroturnaround.http.standard.HttpProxyHolder;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.util.StringPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.licensing.Watcher.Listener;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetrics;
import org.zeroturnaround.jrebel.client.nightly.NightlyDownloadManager;
import org.zeroturnaround.jrebel.client.nightly.NightlyLookupListener;
import org.zeroturnaround.jrebel.client.notifications.MiscNotifications;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.AgentSelection;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseExpiringNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.OfflineLeaseNotification;
import org.zeroturnaround.jrebel.ide.common.notifications.SupportDialogOnboardingNotifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UpgradeToJRebel7Notifier;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotificationRenderer;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;

public abstract class CommonStartup {

	private final static Log log = JRebelClientAdapter.getInstance().getLogger(CommonStartup.class);
	/**
	 * Static, so the once-only guard spans every subclass instance; getAndSet(true) lets only the
	 * first caller through, and a later caller returns at once even if that first call is still
	 * running.
	 */
	private static AtomicBoolean criticalStarted = new AtomicBoolean(false);
	private static AtomicBoolean started = new AtomicBoolean(false);

	public void criticalStart() {
		if (criticalStarted.getAndSet(true)) {
			return;
		}
		// The adapter is initialized before the IDE instance is created, and the later steps read
		// client settings through it.
		initJRebelClientAdapter();
		IdeInstance.setInstance(createAndGetIdeInstance());
		initJvmCache();
	}

	public void start() {
		if (started.getAndSet(true)) {
			return;
		}
		// This lets start be called without a prior criticalStart; if criticalStart already ran,
		// it returns at once.
		criticalStart();
		// Any exception logs a warning and skips all remaining steps, while started stays true, so
		// a later start call does not retry.
		try {
			HttpProxyHolder.getInstance().setProxy(JRebelClientAdapter.getInstance().getClientSettings());

			Watcher.init();
			HibernateDetector.getInstance().start();
			RebelBaseUtils.detectLogFiles();
			UserNotifications.getInstance().addUserNotificationRenderer(getUserNotificationRenderer());

			// This must run before writePluginVersionToPrefs, because shouldSwitchToGriffinAgent
			// treats any recorded recent version as earlier use and would then refuse to switch.
			switchToGriffinAgentIfRequired();
			JRebelClientSettings.setFirstInstallTimestamp();
			performNeededMigrations();

			RebelBaseUtils.checkRebelFolderSource();

			SupportDialogOnboardingNotifier.show();

			saveNotificationEnablementToPrefs();
			saveAgentSourceToPrefs();
			writePluginVersionToPrefs();
			resetRebelStatsPropertyOnce();

			startNewVersionCheck();

			scheduleExternalAgentValidation();

			lookupLatestNightly();
			IdeMetrics.init();

			initIdeStatsSending();

			// This runs after the general switch and acts only on a selection that is still
			// LEGACY.
			switchToGriffinOnJava9OrNewer();
			OfflineLeaseNotification.init();
			new LicenseExpiringNotifier().init();
			// This is reached only if no earlier step threw.
			startupComplete();

			log.info("started successfully");
		} catch (Exception e) {
			log.warn("unexpected exception", e);
		}
	}

	private void scheduleExternalAgentValidation() {
		// The timer thread is a daemon, so it does not keep the JVM alive; the task runs once,
		// five seconds after scheduling.
		Timer timer = new Timer("rebel-external-agent-validation", true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				AgentSelection agentSelection = getIdeAgentSelection();
				log.debug("Current agent selection is {}", agentSelection);
				// Calling equals on the constant also handles a null selection, which skips
				// validation.
				if (AgentSelection.EXTERNAL.equals(agentSelection)) {
					String externalAgentPath = JRebelClientAdapter.getInstance().getClientSettings().getExternalAgentPath();
					log.debug("External agent path is {}", externalAgentPath);
					AgentValidationUtil.validateJRebelPath(externalAgentPath);
				}
			}
		};
		timer.schedule(task, TimeUnit.SECONDS.toMillis(5));
	}

	/**
	 * The returned instance becomes the global IdeInstance in criticalStart and must not be null.
	 */
	@NotNull
	protected abstract IdeInstance createAndGetIdeInstance();

	protected abstract void initJvmCache();

	@NotNull
	protected abstract UserNotificationRenderer getUserNotificationRenderer();

	/**
	 * This is called first in criticalStart, before the IDE instance and JVM cache are set up.
	 */
	protected abstract void initJRebelClientAdapter();

	/**
	 * This is called from start after IdeMetrics.init.
	 */
	protected abstract void initIdeStatsSending();

	/**
	 * Switches from the legacy agent to the Griffin agent when running on Java 9 or newer.
	 */
	void switchToGriffinOnJava9OrNewer() {
		if (SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_9)) {
			AgentSelection selection = getIdeAgentSelection();
			log.debug("Ide agent selection: {}", selection);
			// Only LEGACY is switched; GRIFFIN, EXTERNAL or null leave settings and prefs
			// unchanged.
			if (selection == AgentSelection.LEGACY) {
				log.info("Will switch to griffin as selection is legacy and java version is 9 or newer");
				switchIdeToGriffin();
				MiscNotifications.showSwitchedToGriffinAgentBecauseOfJava9();
				// This records in prefs that the switch was automatic.
				PreferencesHelper.updateGriffinAutoswitchPrefs(true);
			}
		}
	}

	protected void lookupLatestNightly() {
		// The NOP listener means the lookup result is not acted on here.
		NightlyDownloadManager.getInstance().refresh(NightlyLookupListener.NOP_LISTENER);
	}

	/**
	 * Registers a listener that is waiting for license to be verified, unless the startup settings were
	 * already visited, and a listener that resets the expired license notification flag.
	 * @return Listeners for license status change.
	 */
	@NotNull
	public static List<Listener> getLicenseChangeListeners() {
		// When both listeners are present, the one-shot listener comes first and the flag listener
		// second.
		List<Listener> result = new ArrayList<>();

		if (!PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
			Listener listener = new Listener() {
				@Override
				public void licenseStatusChanged(LicensingStatus newStatus) {
					// A loading status is ignored, so the listener stays registered until a final
					// status arrives.
					if (newStatus.isLoading()) {
						return;
					}

					if (newStatus.isValid()) {
						LicenseNotifier.sendVerifyStartupSettingsNotification();
					}

					// The listener removes itself after the first non-loading status, valid or
					// not, so the verify-startup-settings notification is sent at most once per
					// registration.
					Watcher.removeLicenseChangeListener(this);
				}
			};
			result.add(listener);
		}

		// This listener changes a flag but is added at all times.
		Listener listener = status -> {
			// Invalid statuses do nothing; only a valid status resets the flag.
			if (status.isValid()) {
				LicenseNotifier.resetExpiredLicenseNotificationShowing();
			}
		};
		result.add(listener);

		return result;
	}

	/**
	 * Stores in a preference whether notifications are disabled in the client settings.
	 */
	static void saveNotificationEnablementToPrefs() {
		// A missing preference reads as false.
		BooleanPreference notificationsPref = PreferencesWrapper.getInstance().getBooleanPref("ide.notifications.disabled", false);
		boolean notificationsDisabled = !JRebelClientAdapter.getInstance().getClientSettings().isNotificationsEnabled();
		log.trace("Notifications enablement: prefs: {}, actual: {}", notificationsPref.getValue(), notificationsDisabled);
		// The preference is written only when it differs. Example: if notifications are enabled in
		// settings, notificationsDisabled is false; a stored true is then overwritten with false.
		if (!notificationsPref.getValue().equals(notificationsDisabled)) {
			log.trace("Updating prefs to value {}", notificationsDisabled);
			notificationsPref.setValue(notificationsDisabled);
		}
	}

	/**
	 * Stores in a preference whether the external or the embedded agent is used in the IDE.
	 */
	public static void saveAgentSourceToPrefs() {
		StringPreference sourcePref = PreferencesWrapper.getInstance().getStringPref("ide.agent.source", "");
		AgentSelection selection = getIdeAgentSelection();
		// Every selection other than EXTERNAL, including LEGACY, GRIFFIN and null, maps to
		// "embedded".
		String newValue = (selection == AgentSelection.EXTERNAL) ? "external" : "embedded";
		// A null selection leaves the pref untouched; the empty default means the first non-null
		// run always writes.
		if (selection != null && !sourcePref.getValue().equals(newValue)) {
			log.trace("Saving agent source pref {} to {}:{}", sourcePref.getValue(), selection, newValue);
			sourcePref.setValue(newValue);
		}
	}

	private static AgentSelection getIdeAgentSelection() {
		return JRebelClientAdapter.getInstance().getClientSettings().getAgentSelection();
	}

	private static void switchIdeToGriffin() {
		JRebelClientAdapter.getInstance().getClientSettings()
				.switchJRebelClientToGriffin();
	}

	/**
	 * Save the plugin version as most recent used version in settings. If no newest version is stored yet,
	 * or the plugin version is after it, also set the newest used version in settings.
	 */
	static void writePluginVersionToPrefs() {
		String pluginVersionAsString = JRebelClientAdapter.getInstance().getClientSettings().getIdePluginVersion();
		// An unparsable version logs a warning and leaves both stored versions unchanged.
		if (!Version.isValidVersionFormat(pluginVersionAsString)) {
			log.warn("Invalid plugin version: '{}', settings: {}", pluginVersionAsString, JRebelClientAdapter.getInstance().getClientSettings());
			return;
		}

		Version pluginVersion = new Version(pluginVersionAsString);
		// The recent version is always overwritten, even by an older plugin, but the newest is
		// only raised. Example: newest 7.1 and plugin 7.0.5 give recent 7.0.5 while newest stays
		// 7.1.
		setIdeRecentInstalledVersion(pluginVersion);
		Version newestVersion = getIdeNewestInstalledVersion();
		if (newestVersion == null || pluginVersion.isAfter(newestVersion)) {
			setIdeNewestInstalledVersion(pluginVersion);
		}
	}

	/**
	 * Switch to griffin agent if required and update the upgrade notifier accordingly.
	 */
	static void switchToGriffinAgentIfRequired() {
		boolean shouldSwitchToGriffinAgent = shouldSwitchToGriffinAgent();
		if (shouldSwitchToGriffinAgent) {
			switchIdeToGriffin();
			log.debug("Successfully switched to newer JRebel agent");
		}
		// The notifier is told whether a switch happened and is shown either way.
		UpgradeToJRebel7Notifier.setValidUpgrader(shouldSwitchToGriffinAgent);
		UpgradeToJRebel7Notifier.show();
	}

	/**
	 * Decide whether it should switch to griffin agent.
	 * We try to switch only when no recent installed version is recorded yet.
	 * @return true if we should switch to griffin agent
	 */
	static boolean shouldSwitchToGriffinAgent() {
		// Checks run in priority order: a recorded recent version blocks the switch, then a
		// first-install timestamp forces it, then any non-null selection other than GRIFFIN forces
		// it. Example: with no recent version, no timestamp and LEGACY selected, this returns
		// true; with GRIFFIN or null, it returns false.
		if (getIdeRecentInstalledVersion() != null) {
			log.debug("Not switching to Griffin as have used JRebel7 before.");
			return false;
		}
		if (JRebelClientSettings.getFirstInstallTimestamp() != null) {
			log.debug("Trying to switch to newer JRebel agent as we have trace of installation timestamp.");
			return true;
		}
		AgentSelection agentSelection = getIdeAgentSelection();
		if (agentSelection != null && !AgentSelection.GRIFFIN.equals(agentSelection)) {
			log.debug("Trying to switch to newer JRebel agent as griffin agent was not selected.");
			return true;
		}
		log.trace("Didn't have to switch to newer agent");
		return false;
	}

	private static void performNeededMigrations() {
		// The null default lets isPresent tell a never-stored preference apart from a stored
		// false.
		BooleanPreference sourcePref = PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", null);
		if (!sourcePref.isPresent()) {
			// The migration runs on a daemon thread and start does not wait for it; until it
			// stores the value, the pref stays absent, so a new startup in that window migrates
			// again.
			migrateSeenFirstReload();
		}
	}

	private static void migrateSeenFirstReload() {
		Runnable migrationRun = new Runnable() {
			@Override
			public void run() {
				MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
				long reloadCount = statistics.getTotalRedeployCount(System.currentTimeMillis());
				log.info("Reloads done as per stats: {}", reloadCount);
				// Any recorded reload marks the first-reload notification as already seen, so zero
				// reloads stores false.
				PreferencesWrapper.getInstance().getBooleanPref("ide.hasSeenFirstReloadNotification", null).setValue(reloadCount > 0);
			}
		};
		Thread migrationThread = new Thread(migrationRun);
		migrationThread.setDaemon(true);
		migrationThread.setName("seen-first-reload-migration");
		migrationThread.start();
	}

	/**
	 * Remove the <em>rebel.stats</em> custom property once and remember in a preference that it was done.
	 */
	static void resetRebelStatsPropertyOnce() {
		BooleanPreference rebelStatsFlagRemoved = PreferencesWrapper.getInstance().getBooleanPref("ide.properties.rebel-stats-reset", false);
		// The finally block sets the flag even if removal throws, so removal is tried only once.
		// The exception still reaches start's catch, which then skips every later step.
		if (!rebelStatsFlagRemoved.getValue()) {
			try {
				log.debug("Resetting 'rebel.stats' property once");
				JRebelConfiguration.getDefault().removeCustomProperty("rebel.stats");
			} finally {
				rebelStatsFlagRemoved.setValue(true);
			}
		}
	}

	/**
	 * This is called in start after the preference bookkeeping and before external agent
	 * validation is scheduled.
	 */
	protected abstract void startNewVersionCheck();

	/**
	 * This is an empty default hook that subclasses may override.
	 */
	protected void startupComplete() {}
}
