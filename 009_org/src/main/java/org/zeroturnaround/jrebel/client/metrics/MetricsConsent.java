/*
 * Manages the user's consent to personal usage metrics through one instance created by init with
 * an IDE-supplied dialog opener; getInstance throws until init has run. The consent dialog opens
 * automatically once the first real license status arrives, or when an IDE calls
 * showDialogIfRequired after activation. It opens on request through showDialogIfPossible. Each
 * answer is handled on a single background thread: it marks the popup as shown, may switch the
 * metrics identity to an email hash, stores the answer in preferences and sends a ReportingConsent
 * message. The static getState/setState pair maps the usage-reporting flag and the stored consent
 * preference onto three states. Static helpers return the dialog wording formatted for Swing or
 * for SWT.
 */
package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.common.util.ExecutorUtil;
import org.zeroturnaround.common.util.IdeStringUtils;
import org.zeroturnaround.common.util.MetricsUtil;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesTransaction;
import org.zeroturnaround.javarebel.preferences.util.BooleanPreference;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.backend.impl.MetricsIdentifier;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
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

    static final Log log = JRebelClientAdapter.getInstance().getLogger(MetricsConsent.class);

    private static MetricsConsent instance;

    private final DialogResultProvider resultProvider;

    /**
     * A single worker thread runs answers one at a time in arrival order, and keeps preference
     * writes and network sends off the dialog's thread.
     */
    final ExecutorService executor = ExecutorUtil.newSingleThreadExecutor("rebel-metrics-consent-%d");

    /**
     * Set to true after any answer, agree or decline, which stops the automatic prompt from
     * appearing again.
     */
    private static final String PREF_HAS_SHOWN_LEGIT_POPUP = "ide.metrics-consent.popup-shown";

    public interface DialogResultCallback {

        void onResult(boolean result);
    }

    /**
     * Supplied by the IDE; openDialog receives a callback whose onResult feeds the user's choice
     * back into this class.
     */
    public interface DialogResultProvider {

        void openDialog(DialogResultCallback callback);
    }

    /**
     * Synchronized so two racing calls cannot both create an instance; a second call throws
     * instead of replacing the provider already in place.
     */
    public static synchronized void init(@NotNull DialogResultProvider resultProvider) {
        if (instance == null) {
            instance = new MetricsConsent(resultProvider);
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
        // Registered once at init; the first real license status triggers the automatic prompt
        // with cause UPGRADE.
        Watcher.listenForRealLicenseStatusOnce(
                newStatus -> showDialogIfRequired(newStatus, DialogShowCause.UPGRADE));
    }

    /**
     * Opens the dialog only if the user has answered before or holds a valid license, and returns
     * whether it opened. The CONFIGURATION cause means the answer just marks the popup as shown
     * (see onUserAnswer).
     */
    public boolean showDialogIfPossible(@NotNull DialogResultCallback callback) {
        if (getHasShownPopupPref().getValue() || Watcher.hasValidLicense()) {
            resultProvider.openDialog(getCallback(DialogShowCause.CONFIGURATION, callback));
            return true;
        }
        return false;
    }

    public void showDialogIfRequired() {
        showDialogIfRequired(Watcher.getLastLicensingStatus(), DialogShowCause.NEW_ACTIVATION);
    }

    /**
     * Asks only when reporting is on and the popup has not been seen. A valid license always
     * qualifies; an invalid one qualifies only if some licensing property is configured, which
     * tells an expired user apart from a brand-new one.
     */
    private void showDialogIfRequired(@NotNull LicensingStatus newStatus, DialogShowCause dialogShowCause) {
        if (!shouldShowMetricsConsentPopup()) {
            log.debug("Not going to show popup as user either has no-metrics flag (usage reporting: {}) or " +
                    "has seen popup (present:{})", isUsageReportingEnabled(), getHasShownPopupPref().getValue());
            return;
        }
        if (newStatus.isValid()) {
            log.debug("Seems to be valid existing user - will ask for consent");
        } else {
            if (!RebelConf.hasAnyLicensingProperty()) {
                log.debug("Seems to be new user - will not ask for consent");
                return;
            }
            log.debug("Seems to be old user with expired license - will ask for consent");
        }
        triggerShowingDialog(dialogShowCause);
    }

    private void triggerShowingDialog(DialogShowCause dialogShowCause) {
        resultProvider.openDialog(getCallback(dialogShowCause));
    }

    private DialogResultCallback getCallback(DialogShowCause dialogShowCause) {
        // A no-op IDE callback for automatic prompts, where the IDE needs no result.
        return getCallback(dialogShowCause, result -> {
        });
    }

    private DialogResultCallback getCallback(DialogShowCause dialogShowCause, @NotNull DialogResultCallback ideProvidedCallback) {
        return new DialogResultCallback() {

            @Override
            public void onResult(boolean result) {
                log.debug("User response is: {}", result);
                // The consent handling is queued and the IDE callback runs right away on the
                // calling thread, so the IDE may see the result before the preferences are
                // updated.
                executor.execute(() -> onUserAnswer(result, dialogShowCause));
                ideProvidedCallback.onResult(result);
            }
        };
    }

    final void onUserAnswer(boolean userAgreed, DialogShowCause showCause) {
        getHasShownPopupPref().setValue(true);
        // Declining the automatic UPGRADE prompt abandons the current profile and moves to the
        // hashed identifier, unless the hashed one is already in use.
        if (!userAgreed && showCause == DialogShowCause.UPGRADE && !isUsingEmailHashAsDistinctId()) {
            switchToHashDistinctId();
        }
        // CONFIGURATION answers are neither stored nor reported here; configuration changes are
        // persisted through setState instead.
        if (showCause != DialogShowCause.CONFIGURATION) {
            saveMetricsConsentAnswer(userAgreed, showCause);
            sendReportingConsent(userAgreed ? State.PERSONAL_METRICS : State.ANONYMOUS_METRICS, showCause);
        }
    }


    private static void switchToHashDistinctId() {
        // The abandon-profile message is queued before the identifier switch.
        sendAbandonProfileProperty();
        MetricsIdentifier alias = new MetricsIdentifier(Watcher.getLastLicensingInfo(), PreferencesWrapper.getInstance().getPrefs());
        alias.useHashDistinctIdIfAvailable();
    }

    private BooleanPreference getHasShownPopupPref() {
        return PreferencesWrapper.getInstance().getBooleanPref(PREF_HAS_SHOWN_LEGIT_POPUP, false);
    }

    private static void sendReportingConsent(State state, DialogShowCause showCause) {
        IdeMetricsInstance.getInstance().sendMessage(new ReportingConsentBuilder(state, System.currentTimeMillis(), showCause));
    }

    private static void sendAbandonProfileProperty() {
        MessageBuilder messageBuilder = new MessageBuilder() {

            // The installation guid is read when the builder is created, not when build runs.
            final String guid = JRebelLicensing.getInstance().getGuid();

            @Override
            public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
                // An IdentifyOnly message whose id and id type are fixed to the installation guid,
                // whatever the preferences hold.
                ReportMessage message = new ReportMessage(MessageType.IdentifyOnly, sdkLicenseInfo) {
                    @Override
                    public String getId(Preferences preferences) {
                        return guid;
                    }

                    @Override
                    public String getDistinctIdType(Preferences preferences) {
                        return "installation-guid";
                    }
                };
                // Stamps the abandonment time with the current time, formatted by MetricsUtil.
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
        // All three consent keys go into one transaction applied by a single run call;
        // reporting.consent-time is stored as epoch milliseconds.
        PreferencesTransaction transaction = new PreferencesTransaction();
        transaction.put("reporting.consent", String.valueOf(userAgreed));
        transaction.put("reporting.consent-type", dialogShowCause.getPrefValue());
        transaction.put("reporting.consent-time", String.valueOf(System.currentTimeMillis()));
        PreferencesWrapper.getInstance().getPrefs().run(transaction);
    }

    private boolean shouldShowMetricsConsentPopup() {
        return isUsageReportingEnabled() && !getHasShownPopupPref().getValue();
    }

    /**
     * The default is false, so a missing stored answer reads as no personal consent, which
     * getState reports as ANONYMOUS_METRICS while reporting is on.
     */
    private static BooleanPreference getConsentPreference() {
        return PreferencesWrapper.getInstance().getBooleanPref("reporting.consent", false);
    }

    private static boolean isUsageReportingEnabled() {
        return JRebelConfiguration.getDefault().usageReportingEnabled().getValueOrDefault();
    }

    private MetricsConsent(DialogResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    /**
     * Does nothing if the state is unchanged. A move to ANONYMOUS_METRICS switches to the hashed
     * identifier first, and the consent report is sent before saveState writes the new flag and
     * answer.
     */
    public static void setState(@NotNull State newState) {
        if (newState == getState()) {
            log.debug("State was not changed - was still {}, not sending anything", newState);
            return;
        }
        if (newState == State.ANONYMOUS_METRICS && !isUsingEmailHashAsDistinctId()) {
            switchToHashDistinctId();
        }
        sendReportingConsent(newState, DialogShowCause.CONFIGURATION);
        saveState(newState);
    }

    /**
     * NO_METRICS turns reporting off and stores false; ANONYMOUS_METRICS turns it on and stores
     * false; PERSONAL_METRICS turns it on and stores true. The answer is always recorded with
     * cause CONFIGURATION.
     */
    static void saveState(@NotNull State newState) {
        boolean personalMetrics = newState == State.PERSONAL_METRICS;
        boolean metricsEnabled = newState != State.NO_METRICS;
        setUsageReporting(metricsEnabled);
        saveMetricsConsentAnswer(personalMetrics, DialogShowCause.CONFIGURATION);
    }

    /**
     * Reporting disabled gives NO_METRICS whatever consent is stored; otherwise the stored consent
     * flag chooses PERSONAL_METRICS or ANONYMOUS_METRICS.
     */
    public static State getState() {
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

    public enum State {
        NO_METRICS, ANONYMOUS_METRICS, PERSONAL_METRICS
    }

    private static void setUsageReporting(boolean usageReportingEnabled) {
        JRebelConfiguration.getDefault().usageReportingEnabled().setValue(usageReportingEnabled);
    }

    private static boolean hasPersonalisedMetricsConsent() {
        return getConsentPreference().getValue();
    }

    public static String getAutoWrappedConsentDialogTextForSwing() {
        // Newlines become <br> so Swing's HTML rendering shows line breaks, and the <b> tags are
        // kept for bold.
        String text = StringUtils.replace("JRebel collects various usage and environment data for product improvements and support. This is done by monitoring product usage, user behavior and enabling the JRebel team to gather user feedback, including by contacting users.\n" +
                        "\n" +
                        "Upon collection, collected information is sent to a data collection service for storage and analysis. JRebel does not share your personal data with any third parties. The processing of your personal data is based on your consent. If you disagree, data will be reported anonymously and no personally identifiable data about you will be processed.\n" +
                        "\n" +
                        "The collected information includes details regarding: user contact information (name, e-mail), system environment, IDE environment, frameworks and tooling, JVM, application server, JRebel licensing data, JRebel usage data, and JRebel settings.\n" +
                        "\n" +
                        "You can revoke this consent at any time from Help > JRebel > Configuration > Advanced.\n" +
                        "\n" +
                        "<b>Why should I agree?</b> Agreeing to data processing will help the JRebel team improve " +
                        "the product's user experience and provide better technical support.\n" +
                        "\n" +
                        "Do you agree with JRebel processing personally identifiable usage and environment data?",
                "\n", "<br>");
        // Wrapping is handed to IdeStringUtils with <br> as the break marker and a width of 100.
        return IdeStringUtils.getWrappedText(text, "<br>", 100);
    }

    public static String getAutoWrappedConsentDialogTextForSWT() {
        // The same wording with plain newlines kept and the <b> and </b> tags removed; no wrapping
        // is done here.
        return ("JRebel collects various usage and environment data for product improvements and support. This is done by monitoring product usage, user behavior and enabling the JRebel team to gather user feedback, including by contacting users.\n" +
                "\n" +
                "Upon collection, collected information is sent to a data collection service for storage and analysis. JRebel does not share your personal data with any third parties. The processing of your personal data is based on your consent. If you disagree, data will be reported anonymously and no personally identifiable data about you will be processed.\n" +
                "\n" +
                "The collected information includes details regarding: user contact information (name, e-mail), system environment, IDE environment, frameworks and tooling, JVM, application server, JRebel licensing data, JRebel usage data, and JRebel settings.\n" +
                "\n" +
                "You can revoke this consent at any time from Help > JRebel > Configuration > Advanced.\n" +
                "\n" +
                "<b>Why should I agree?</b> Agreeing to data processing will help the JRebel team improve " +
                "the product's user experience and provide better technical support.\n" +
                "\n" +
                "Do you agree with JRebel processing personally identifiable usage and environment data?").replace("<b>", "").replace("</b>", "");
    }
}
