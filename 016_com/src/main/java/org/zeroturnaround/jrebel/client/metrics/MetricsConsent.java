/*
 * Decides when to ask the user for consent to personal usage metrics, opens the dialog through an
 * IDE-supplied DialogResultProvider, and records the answer. init creates the single instance and
 * registers a one-shot license status listener, so init must run before getInstance or any show
 * method. The IDE callback receives each dialog answer at once. The bookkeeping runs on a
 * single-thread executor in answer order: marking the popup as shown, switching to a hashed
 * distinct id, saving consent preferences and sending a consent message. The static setState and
 * getState map the three State values onto the usage-reporting setting and the reporting.consent
 * preference, and further static methods build the consent text for Swing, standalone and SWT
 * dialogs.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.impl.MetricsIdentifier;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MetricsSDKLicenseInfoWrapper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.message.ReportingConsentBuilder;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class MetricsConsent {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(MetricsConsent.class);

	/**
	 * Set once by init; getInstance throws until then.
	 */
	private static MetricsConsent instance;

	private final DialogResultProvider resultProvider;

	/**
	 * A single worker thread runs onUserAnswer for one answer at a time, in the order answers
	 * arrive, off the dialog's calling thread.
	 */
	private final ExecutorService executor = ExecutorUtil.newSingleThreadExecutor("rebel-metrics-consent-%d");

	/**
	 * Flag that keeps the consent dialog from being shown again once the user has seen it.
	 */
	private static final String PREF_HAS_SHOWN_LEGIT_POPUP = "ide.metrics-consent.popup-shown";

	/**
	 * synchronized so two concurrent calls cannot both see null; a second call throws instead of
	 * replacing the instance and its provider.
	 */
	public static synchronized void init(@NotNull DialogResultProvider resultProvider) {
		if (instance == null) {
			instance = new MetricsConsent(resultProvider);
			// Waits once for the first real license status and treats it as cause UPGRADE with a
			// callback that does nothing.
			instance.listenForInitialStatus();
		} else {
			throw new IllegalStateException("Instance already initialized");
		}
	}

	public static MetricsConsent getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Instance not initialized");
		}

		return instance;
	}

	private void listenForInitialStatus() {
		Watcher.listenForRealLicenseStatusOnce(status -> showDialogIfRequired(status, DialogShowCause.UPGRADE, p -> {
		}));
	}

	/**
	 * Opens the dialog if the popup has been shown before or the current license is valid.
	 *
	 * @param callback provided by the IDE
	 * @return true if was shown
	 */
	public boolean showDialogIfPossible(@NotNull DialogResultCallback callback) {
		// Opens when either condition holds: a popup seen before with an invalid license still
		// opens, while never seen plus no valid license returns false. Unlike
		// showDialogIfRequired, this ignores the usage-reporting setting.
		if (!getHasShownPopupPref().getValue() && !Watcher.hasValidLicense()) {
			return false;
		}

		// With cause CONFIGURATION, onUserAnswer only marks the popup as shown and neither saves
		// nor sends consent.
		resultProvider.openDialog(getCallback(DialogShowCause.CONFIGURATION, callback));
		return true;
	}

	public void showDialogIfRequired() {
		// Uses the licensing status Watcher already holds instead of waiting for a new one.
		showDialogIfRequired(Watcher.getLastLicensingStatus(), DialogShowCause.NEW_ACTIVATION, p -> {
		});
	}

	public void showDialogIfRequired(@NotNull DialogResultCallback callback) {
		showDialogIfRequired(Watcher.getLastLicensingStatus(), DialogShowCause.NEW_ACTIVATION, callback);
	}

	private void showDialogIfRequired(@NotNull LicensingStatus newStatus, DialogShowCause dialogShowCause,
			@NotNull DialogResultCallback callback) {
		log.debug("Was asked to show dialog with cause {}", dialogShowCause);

		// Returns without opening when usage reporting is off or once the shown flag has been set
		// by an earlier answer.
		if (!shouldShowMetricsConsentPopup()) {
			log.debug("Not going to show popup as user either has no-metrics flag (usage reporting: {}) or has seen popup (present:{})",
					isUsageReportingEnabled(), getHasShownPopupPref().getValue());
			return;
		}

		// A valid license is asked. An invalid license with no licensing property configured
		// counts as a new install and is skipped. An invalid license with some licensing property
		// counts as an expired user and is still asked.
		if (newStatus.isValid()) {
			log.debug(
					"Seems to be valid existing user - will ask for consent");
		} else if (!RebelConf.hasAnyLicensingProperty()) {
			log.debug(
					"Seems to be new user - will not ask for consent");
			return;
		} else {
			log.debug(
					"Seems to be old user with expired license - will ask for consent");
			// Asking expired user is also o-k.
		}

		resultProvider.openDialog(getCallback(dialogShowCause, callback));
	}

	/**
	 * Same as the two-argument form, with an IDE callback that does nothing.
	 */
	private DialogResultCallback getCallback(DialogShowCause dialogShowCause) {
		return getCallback(dialogShowCause, p -> {});
	}

	private DialogResultCallback getCallback(DialogShowCause dialogShowCause,
			@NotNull DialogResultCallback ideProvidedCallback) {
		// The IDE callback runs on the dialog's thread right after queueing, so it may run before
		// onUserAnswer has stored anything.
		return result -> {
			log.debug("User response is: {}", result);
			executor.execute(() -> onUserAnswer(result, dialogShowCause)); // bottleneck queue
			ideProvidedCallback.onResult(result);
		};
	}

	private void onUserAnswer(boolean userAgreed, DialogShowCause showCause) {
		// Set first and for every cause, so even a CONFIGURATION answer stops showDialogIfRequired
		// from opening the dialog again.
		getHasShownPopupPref().setValue(true);

		// Only a refusal at the UPGRADE prompt switches to the hashed id, and only when it is not
		// already in use; NEW_ACTIVATION refusals keep the current id.
		if (!userAgreed && showCause == DialogShowCause.UPGRADE && !isUsingEmailHashAsDistinctId()) {
			switchToHashDistinctId();
		}
		// CONFIGURATION answers are not stored here, so a true from showDialogIfPossible neither
		// writes reporting.consent nor sends a message.
		if (showCause != DialogShowCause.CONFIGURATION) {
			saveMetricsConsentAnswer(userAgreed, showCause);
			// Agreeing maps to PERSONAL_METRICS and refusing to ANONYMOUS_METRICS; the dialog
			// never yields NO_METRICS.
			sendReportingConsent(userAgreed ? State.PERSONAL_METRICS : State.ANONYMOUS_METRICS, showCause, Collections.emptyList());
		}
	}

	private static void switchToHashDistinctId() {
		// Sending before changing anything in order to send disctinct ids
		sendAbandonProfileProperty();

		// lastInfo is null when no license info is known; the identifier is then built without a
		// license wrapper and only from the stored preferences.
		Licensing.SDKLicenseInfo lastInfo = Watcher.getLastLicensingInfo();
		MetricsIdentifier alias = new MetricsIdentifier(lastInfo == null ? null : new MetricsSDKLicenseInfoWrapper(lastInfo),
				PreferencesWrapper.getInstance().getPrefs());
		alias.useHashDistinctIdIfAvailable();
	}

	private static BooleanPreference getHasShownPopupPref() {
		// Reads false when the preference was never stored.
		return PreferencesWrapper.getInstance().getBooleanPref(PREF_HAS_SHOWN_LEGIT_POPUP, false);
	}


	private static void sendReportingConsent(State state, DialogShowCause showCause,
			List<MessageInterceptor> inteceptors) {
		// The timestamp is taken when this runs on the executor, not when the dialog returned.
		IdeMetricsInstance.getInstance().sendMessage(new ReportingConsentBuilder(state, System.currentTimeMillis(), showCause), inteceptors);
	}

	private static void sendAbandonProfileProperty() {
		MessageBuilder messageBuilder = new MessageBuilder() {

			// Captured when the builder is created, before switchToHashDistinctId changes the
			// identifier, so the message carries the installation guid rather than the new id.
			final String guid = JRebelLicensing.getInstance().getGuid();

			@Override
			public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata,
					JRebelMetadata jrebelMetadata) {
				// An IdentifyOnly message whose id and id type are fixed to the captured guid and
				// installation-guid, whatever the preferences hold.
				ReportMessage message = new ReportMessage(MessageType.IdentifyOnly, sdkLicenseInfo) {

					@Override
					public String getId(PreferencesSnapshot preferences) {
						return guid;
					}

					@Override
					public String getDistinctIdType(PreferencesSnapshot preferences) {
						return "installation-guid";
					}
				};

				// The value is the current time, formatted by MetricsUtil.
				message.add("reporting.abandoned-profile", MetricsUtil.toMixPanelDateFormat(System.currentTimeMillis()));
				return message;
			}
		};
		IdeMetricsInstance.getInstance().sendMessage(messageBuilder);
	}

	private static boolean isUsingEmailHashAsDistinctId() {
		return MetricsIdentifier.isUsingHashDistinctId(PreferencesWrapper.getInstance().getPrefs());
	}

	private static void saveMetricsConsentAnswer(boolean userAgreed, DialogShowCause dialogShowCause) {
		// The consent flag, cause and current time are collected in one PreferencesTransaction and
		// applied by a single run call.
		PreferencesTransaction transaction = new PreferencesTransaction();

		transaction.put("reporting.consent", String.valueOf(userAgreed));
		transaction.put("reporting.consent-type", dialogShowCause.getPrefValue());

		//it's nice to know transaction time
		transaction.put("reporting.consent-time", String.valueOf(System.currentTimeMillis()));

		PreferencesWrapper.getInstance().getPrefs().run(transaction);
	}

	/**
	 * Tells whether the metrics consent popup should be shown: usage reporting is enabled
	 * and the popup has not been shown yet.
	 *
	 * @return indicates should IDE show metrics usage dialog or not
	 */
	static boolean shouldShowMetricsConsentPopup() {
		return isUsageReportingEnabled() && !getHasShownPopupPref().getValue();
	}

	private static BooleanPreference getConsentPreference() {
		// Same key that saveMetricsConsentAnswer writes as the string form of a boolean; reads
		// false when absent.
		return PreferencesWrapper.getInstance().getBooleanPref("reporting.consent", false);
	}

	private static boolean isUsageReportingEnabled() {
		return JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
	}

	private MetricsConsent(DialogResultProvider resultProvider) {
		this.resultProvider = resultProvider;
	}

	/**
	 * User choice about metrics consent
	 */
	public enum State {

		/**
		 * The user has chosen not to send any metrics
		 */
		NO_METRICS,

		/**
		 * The user has chosen to send anonymous metrics
		 */
		ANONYMOUS_METRICS,

		/**
		 * The user has chosen to send personal metrics
		 */
		PERSONAL_METRICS,
	}

	public static void setState(@NotNull State newState) {
		setState(newState, Collections.emptyList());
	}

	public static boolean setState(@NotNull State newState, List<MessageInterceptor> interceptors) {
		// Returns false and sends nothing when newState equals the current state. Otherwise it
		// switches the id if needed, sends the consent message with cause CONFIGURATION, then
		// saves the new state.
		if (newState == getState()) {
			log.debug("State was not changed - was still {}, not sending anything", newState);
			return false;
		}

		// Moving to NO_METRICS or PERSONAL_METRICS leaves the distinct id unchanged.
		if (newState == State.ANONYMOUS_METRICS && !isUsingEmailHashAsDistinctId()) {
			switchToHashDistinctId();
		}

		sendReportingConsent(newState, DialogShowCause.CONFIGURATION, interceptors);
		saveState(newState);
		return true;
	}

	static void saveState(@NotNull State newState) {
		// PERSONAL_METRICS stores reporting on with consent true, ANONYMOUS_METRICS stores
		// reporting on with consent false, and NO_METRICS stores reporting off with consent false;
		// getState reverses this mapping.
		boolean consentPresent = newState == State.PERSONAL_METRICS;
		boolean usageReportingEnabled = newState != State.NO_METRICS;

		setUsageReporting(usageReportingEnabled);
		saveMetricsConsentAnswer(consentPresent, DialogShowCause.CONFIGURATION);
	}

	/**
	 * Returns choice about usage reporting consent
	 */
	public static State getState() {
		// Reporting off wins over stored consent: reporting off with consent true still reads as
		// NO_METRICS.
		if (isUsageReportingEnabled()) {
			if (hasPersonalisedMetricsConsent()) {
				return State.PERSONAL_METRICS;
			} else {
				return State.ANONYMOUS_METRICS;
			}
		} else {
			return State.NO_METRICS;
		}
	}

	private static void setUsageReporting(boolean usageReportingEnabled) {
		JRebelConfiguration.getDefault().usageReportingEnabled().setValue(usageReportingEnabled);
	}

	private static boolean hasPersonalisedMetricsConsent() {
		return getConsentPreference().getValue();
	}

	/**
	 * Should be used in java.awt
	 */
	public static String getAutoWrappedConsentDialogTextForSwing() {
		return getSwingAutoWrappedText(getConsentMessageIde());
	}

	/**
	 * Should be used in java.awt
	 */
	public static String getAutoWrappedConsentDialogTextForStandalone() {
		String consent = "JRebel collects various usage and environment data for product improvements and support. This is done by monitoring product usage, user behavior and enabling the JRebel team to gather user feedback, including by contacting users.\n\n"
				+ "Upon collection, collected information is sent to a data collection service for storage and analysis. JRebel does not share your personal data with any third parties. The processing of your personal data is based on your consent. If you disagree, data will be reported anonymously and no personally identifiable data about you will be processed.\n\n"
				+ "The collected information includes details regarding: user contact information (name, e-mail), system environment, IDE environment, frameworks and tooling, JVM, application server, JRebel licensing data, JRebel usage data, and JRebel settings.\n\n"
				+ "%s\n\n"
				+ "<b>Why should I agree?</b> Agreeing to data processing will help the JRebel team improve the product's user experience and provide better technical support.\n\n"
				+ "Do you agree with JRebel processing personally identifiable usage and environment data?";
		String disable = "You can revoke this consent at any time by running \"java -jar jrebel-activation.jar -disable-personal-reporting\".";
		// The %s slot takes the command-line revoke instruction, while the IDE text fills the same
		// slot with a menu path.
		consent = String.format(consent, disable);
		return getSwingAutoWrappedText(consent);
	}

	private static String getSwingAutoWrappedText(String consentText) {
		// Newlines become <br>, and that same <br> is passed to getWrappedText as the line
		// separator, with a limit of 100.
		consentText = StringUtils.replace(consentText, "\n", "<br>");
		return IdeStringUtils.getWrappedText(consentText, "<br>", 100);
	}

	private static String getConsentMessageIde() {
		return String.format("JRebel collects various usage and environment data for product improvements and support. This is done by monitoring product usage, user behavior and enabling the JRebel team to gather user feedback, including by contacting users.\n\n"
				+ "Upon collection, collected information is sent to a data collection service for storage and analysis. JRebel does not share your personal data with any third parties. The processing of your personal data is based on your consent. If you disagree, data will be reported anonymously and no personally identifiable data about you will be processed.\n\n"
				+ "The collected information includes details regarding: user contact information (name, e-mail), system environment, IDE environment, frameworks and tooling, JVM, application server, JRebel licensing data, JRebel usage data, and JRebel settings.\n\n"
				+ "%s\n\n"
				+ "<b>Why should I agree?</b> Agreeing to data processing will help the JRebel team improve the product's user experience and provide better technical support.\n\n"
				+ "Do you agree with JRebel processing personally identifiable usage and environment data?",
				"You can revoke this consent at any time from Help > JRebel > Configuration > Advanced.");
	}

	/**
	 * Should be used in SWT.
	 * Same message but no "<B>" tags.
	 */
	public static String getAutoWrappedConsentDialogTextForSWT() {
		// Only lowercase <b> and </b> are removed; newlines stay and no wrapping is applied.
		return getConsentMessageIde().replace("<b>", "").replace("</b>", "");
	}


	public interface DialogResultCallback {

		void onResult(boolean userAgreed);

	}

	/**
	 * Implemented by the IDE to show the dialog and report the answer through the given callback.
	 */
	public interface DialogResultProvider {

		void openDialog(DialogResultCallback callback);

	}

}
