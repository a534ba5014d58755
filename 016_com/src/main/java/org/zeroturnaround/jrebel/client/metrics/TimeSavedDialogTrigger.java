/*
 * Schedules a one-time dialog for users in an A/B pilot group and records its seen and submitted
 * times in the ide.redeploy-time-config preferences. init stops when usage reporting is off or the
 * metrics consent popup is still due; otherwise it schedules tryShowDialog 20 seconds later on the
 * shared scheduler. tryShowDialog applies the pilot, seen-before, custom-redeploy-time and
 * no-reloads filters, then waits for the first real license status. showIfLicensed stores the seen
 * time and opens the dialog only for a valid license, and an agreeing answer stores a submitted
 * time.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.common.util.ABTestUtil;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class TimeSavedDialogTrigger {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(TimeSavedDialogTrigger.class);

	/**
	 * Read once at class load; true puts every user in the pilot.
	 */
	private static final boolean TEST_IN_PILOT = RebelConf.getBooleanOrDefault("rebel.ide.test.time_saved.pilot", false);

	private final DialogResultProvider resultProvider;

	private TimeSavedDialogTrigger(DialogResultProvider resultProvider) {
		this.resultProvider = resultProvider;
	}

	public static void init(@NotNull DialogResultProvider resultProvider) {
		if (isUsageReportingDisabled()) {
			log.debug("Not showing dialog as usage reporting has been disabled");
			return;
		}
		// Keeps this dialog from being scheduled while the consent dialog is still pending.
		if (MetricsConsent.shouldShowMetricsConsentPopup()) {
			log.debug("Not showing dialog as user could see consent dialog");
			return;
		}

		TimeSavedDialogTrigger timeSavedDialogTrigger = new TimeSavedDialogTrigger(resultProvider);

		// The new trigger is held only by this scheduled task.
		SharedScheduler.getExecutor()
				.schedule(timeSavedDialogTrigger::tryShowDialog, 20, TimeUnit.SECONDS);
	}

	final void tryShowDialog() {
		if (!userInPilot()) {
			log.debug("Not showing dialog as user is not in pilot");
			return;
		}
		// Any stored shown time, written by showIfLicensed, blocks the dialog from then on.
		if (getDialogSeenPreference().isPresent()) {
			log.debug("Not showing dialog as user has seen it before");
			return;
		}
		if (isUsingCustomRedeployTime()) {
			log.debug("Not showing dialog as user has custom redeploy time");
			return;
		}
		// Skips only when both the redeploy total and the remote sync total up to now are zero.
		if (doesNotHaveAnyReloads()) {
			log.debug("Not showing dialog as user does not seem to have any reloads/remote syncs");
			return;
		}

		log.debug("Will wait for license status");
		// The lambda keeps this trigger so showIfLicensed can reach its resultProvider.
		Watcher.listenForRealLicenseStatusOnce(licenseStatus -> showIfLicensed(this, licenseStatus));
	}

	static boolean userInPilot() {
		if (TEST_IN_PILOT) {
			// for testing/developing
			log.debug("User is in pilot because of the test flag");
			return true;
		}
		String guid = JRebelLicensing.getInstance().getGuid();
		String experimentId = "intellij-autocompile";
		// Both checks use the same guid and experiment id with thresholds 20 and 40; the user is
		// in the pilot only when the 20 check fails and the 40 check passes.
		boolean autoCompileGroupResult = ABTestUtil.isMatch(20, guid, experimentId);
		boolean timeSavedDialogGroupResult = ABTestUtil.isMatch(40, guid, experimentId);
		return !autoCompileGroupResult && timeSavedDialogGroupResult;
	}

	private static boolean isUsageReportingDisabled() {
		return !JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
	}

	private DialogResultCallback getCallback() {
		return result -> {
			log.debug("User response is: {}", result);
			// The preference write runs on the shared scheduler instead of the dialog's thread.
			SharedScheduler.getExecutor().execute(() -> onUserAnswer(result));
		};
	}

	private void onUserAnswer(boolean userAgreed) {
		// A refusal stores nothing; the shown time already blocks later prompts.
		if (userAgreed) {
			PreferencesWrapper.getInstance().getPrefs().putLong("ide.redeploy-time-config.submitted", System.currentTimeMillis());
		}
	}

	private static boolean doesNotHaveAnyReloads() {
		MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
		long now = System.currentTimeMillis();
		return statistics.getTotalRedeployCount(now) == 0 && statistics.getTotalRemoteSyncCount(now) == 0;
	}

	private static boolean isUsingCustomRedeployTime() {
		Option<Integer> option = JRebelConfiguration.getDefault().avgRedeployTime();
		// Any value that differs from the option's default counts as custom.
		return !option.getValue().equals(option.getDefaultValue());
	}

	private static LongPreference getDialogSeenPreference() {
		return PreferencesWrapper.getInstance().getLongPref("ide.redeploy-time-config.shown", 0L);
	}

	public interface DialogResultCallback {

		void onResult(boolean userAgreed);

	}

	public interface DialogResultProvider {

		void openDialog(DialogResultCallback callback);

	}

	static void showIfLicensed(TimeSavedDialogTrigger trigger, LicensingStatus licenseStatus) {
		if (licenseStatus.isValid()) {
			log.debug("Will show dialog");
			// Stored before opening, so the dialog is not offered again even if no answer ever
			// comes back through the callback.
			getDialogSeenPreference().setValue(System.currentTimeMillis());
			trigger.resultProvider.openDialog(trigger.getCallback());
		} else {
			log.debug("Not showing dialog as user doesn't have valid license status");
		}
	}

}
