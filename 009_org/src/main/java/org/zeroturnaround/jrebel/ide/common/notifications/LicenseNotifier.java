/*
 * Turns licensing status changes and activation results into licensing-area user notifications.
 * One shared instance is registered by init. It receives status changes from the watcher and
 * activation-finished callbacks, picks a header, message and level for each, and passes the
 * builder to schedule. schedule either sends it or, while notifications are suspended, holds only
 * the latest builder until resumeNewNotifications sends it. Recurring invalid-license
 * notifications share one condition object that is switched off whenever a newer one is scheduled.
 * Expired-license warnings are throttled by two persisted preferences: a show count and a
 * last-shown timestamp.
 */
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.common.util.LicenseUtils;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.preferences.util.IntegerPreference;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.ActivationStatus;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesHelper;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings.Product;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

/**
 * Notifies users about invalid or valid licenses
 */
public class LicenseNotifier implements Watcher.Listener, JRebelLicensing.ActivationFinishedListener {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(LicenseNotifier.class);
    private static final ConsoleLog consoleLog = ConsoleLog.getInstance(LicenseNotifier.class);
    /**
     * Holds the registered notifier; it is null before init and after dispose.
     */
    private static final AtomicReference<LicenseNotifier> instance = new AtomicReference<LicenseNotifier>();
    /**
     * The last non-loading status seen by licenseStatusChanged. It decides whether a server
     * failure is an update or a first obtain, and it is the baseline that onActivationFinished
     * compares against.
     */
    private LicensingStatus previousLicenseStatus;
    /**
     * The condition attached to the newest recurring invalid-license notification;
     * dismissPreviousNotification turns it off and replaces it.
     */
    private InvalidLicenseNotificationCondition invalidLicenseNotificationCondition;
    /**
     * Static, so it is shared by every instance; schedule reads it to decide between sending and
     * holding back.
     */
    private static volatile boolean shouldSuspendNewNotifications = false;
    /**
     * Only one held builder is kept, so a later suspended notification overwrites an earlier one.
     */
    private static Notification.Builder suspendedNotificationBuilder;

    /**
     * Becomes true once a failed-seat-update notification is shown; no method here sets it back to
     * false.
     */
    private volatile boolean hasShownLeaseUpdateFailure = false;

    private LicenseNotifier() {
    }

    public static void init() {
        init(new LicenseNotifier());
    }

    /**
     * The null check avoids needless work, and compareAndSet makes sure that only one caller
     * registers listeners even when two threads pass the check together; the losing instance is
     * dropped.
     */
    private static void init(final @NotNull LicenseNotifier licenseNotifierInstance) {
        if (instance.get() == null) {
            if (instance.compareAndSet(null, licenseNotifierInstance)) {
                Watcher.listenForRealLicenseStatus(licenseNotifierInstance);
                JRebelLicensing.addActivationFinishedListener(licenseNotifierInstance);
            }
        }
    }

    @Override
    public void licenseStatusChanged(LicensingStatus newStatus) {
        log.debug("LicenseNotifier.licenseStatusChanged, preferred license: {}", JRebelConfiguration.getDefault().preferredLicense().getValue());
        LicenseUtils.traceLog(newStatus);
        // Returning here also skips the update of previousLicenseStatus, so a loading status never
        // becomes the baseline.
        if (newStatus.isLoading()) {
            log.trace("Ignoring loading status change");
            return;
        }
        // Branches are tested in order and only the first match notifies; an expired trial that
        // also has an activation status gets only the trial-ended message.
        if (LicenseUtils.isExpiredTrial(newStatus)) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Your trial has expired. The redeploys are back.<br><br>")
                .append(HtmlUtils.link(WebLink.getJrebelExtendTrialLink(newStatus), "Contact us"))
                .append(HtmlUtils.whiteSpace(5))
                .append(HtmlUtils.link("openLicenseActivationEnterLicense", "Enter a license"));

            scheduleInvalidLicenseNotification(Level.WARNING, "JRebel trial has ended", sb.toString());
        } else if (LicenseUtils.isExpiredNonTrial(newStatus)) {
            scheduleLicenseExpiredNotification();
        } else if (newStatus.hasActivationStatus()) {
            final ActivationStatus activationStatus = newStatus.getActivationStatus();
            String message = activationStatus.getMessage().getText();
            // A timeout gets the activation-dialog link and ERROR level; a failed confirmation
            // email gets ERROR without the link; any other activation status is INFO.
            if (activationStatus.isTimeout()) {
                message += " <br><a href=\"openLicenseActivationEnterLicense\">Open activation dialog.</a>";
            }
            final Level level = activationStatus.isTimeout() || activationStatus.isConfirmationEmailFailed() ? Level.ERROR : Level.INFO;
            scheduleInvalidLicenseNotification(level, "JRebel", message);
        } else if (newStatus.hasError() && LicenseUtils.isSourceLicenseServer(newStatus)) {
            // Example: the previous status came from the license server and was valid, and now the
            // server reports an error, so isUpdate is true and the text begins "Failed to update
            // seat."
            final boolean isUpdate = previousLicenseStatus != null // null before the first status has been seen
                                  && LicenseUtils.isSourceLicenseServer(previousLicenseStatus)
                                  && previousLicenseStatus.isValid();
            final LicensingMessage errorMessage = newStatus.errorMessage;

            // The same prefix is used for the popup and the console line, so both name the same
            // operation.
            String prefix = String.format("Failed to %s seat.", isUpdate ? "update" : "obtain");
            String message = prefix + " " + errorMessage.getDescription();
            String callToAction = errorMessage.getCallToAction();
            // getCallToAction is dereferenced here, so it must not be null; an empty value adds
            // nothing, otherwise it follows the description after a blank line.
            if (!callToAction.isEmpty()) {
                message += "<br><br>" + callToAction;
            }

            // Only the update case gets a listener; it records that the failed-update notice was
            // actually shown.
            final UserNotificationEventListener listener = createLsNotificationListener(isUpdate);
            // A one-time notification with no condition; unlike the recurring invalid-license
            // ones, it leaves the current invalid-license condition active.
            createSingleNotification(Level.ERROR, "JRebel license server failure", message, null, listener);
            printToConsole(prefix, errorMessage);
        } else if (!newStatus.isValid() && noPreviousTrial()) {
            String message;
            if(Product.ECLIPSE.equals(getProduct())) {
                message = "<a href=\"" + WebLink.JREBEL_DEMO_VIDEO_ECLIPSE + "\">Watch a JRebel video</a> or <a href=\"openLicenseActivation\">Activate your Trial.</a>";
            } else {
                message = "<a href=\"openLicenseActivation\">Activate your JRebel Trial.</a>";
            }
            scheduleInvalidLicenseNotification(Level.INFO, "Get started with JRebel", message);
        }
        // Recorded after every non-loading status, including statuses that matched no branch.
        previousLicenseStatus = newStatus;
    }

    private Product getProduct() {
        return JRebelClientAdapter.getInstance().getClientSettings().getProduct();
    }

    private boolean noPreviousTrial() {
        return !JRebelLicensing.getInstance().isTrialFootprintDetected(false);
    }

    /**
     * The console line joins the prefix, the description, a non-empty call to action and a
     * non-null exception message with single spaces.
     */
    private void printToConsole(String message, LicensingMessage errorMessage) {
        //print more informative message in console
        StringBuilder consoleMessageBuilder = new StringBuilder();
        consoleMessageBuilder.append(message).append(" ").append(errorMessage.getDescription());
        if (!errorMessage.getCallToAction().isEmpty()) {
            consoleMessageBuilder.append(" ").append(errorMessage.getCallToAction());
        }
        if(errorMessage.getExceptionMessage() != null) {
            consoleMessageBuilder.append(" ").append(errorMessage.getExceptionMessage());
        }
        consoleLog.error(consoleMessageBuilder.toString());
    }

    boolean isHasShownLeaseUpdateFailure() {
        return hasShownLeaseUpdateFailure;
    }

    void setHasShownLeaseUpdateFailure() {
        hasShownLeaseUpdateFailure = true;
    }

    @Nullable
    private UserNotificationEventListener createLsNotificationListener(final boolean isUpdate) {
        UserNotificationEventListener listener = null;
        if (isUpdate) {
            listener = new UserNotificationEventListener() {
                @Override
                public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
                    if (event == NotificationEvent.SHOWN) {
                        setHasShownLeaseUpdateFailure();
                    }
                }
            };
        }
        return listener;
    }

    @Override
    public void onActivationFinished(LicensingStatus licensingStatus) {

        // A null baseline is only logged; the tracker below still receives it.
        if (previousLicenseStatus == null) {
            log.info("Activation finished before previous state has been determined");
        }

        // Compares the status from before activation with the new one; previousLicenseStatus
        // itself is not updated here.
        LicenseChangeTracker licenseTracker = new LicenseChangeTracker(previousLicenseStatus);
        licenseTracker.compareToInitialLicenseStatus(licensingStatus);

        Product product = getProduct();

        // The standalone product gets no popup or console output after activation.
        if (Product.STANDALONE.equals(product)) {
            return;
        }


        // For these three products a valid status always leads to the startup-settings prompt. The
        // trial, first-license and renewal messages below therefore reach only other products, or
        // statuses that are not valid.
        if(Arrays.asList(Product.NETBEANS, Product.INTELLIJ, Product.ECLIPSE).contains(product) && licensingStatus.isValid()) {
            showVerifyStartup();
        } else if(licenseTracker.isTrialActivated() || licenseTracker.isLicenseActivatedForFirstTime()) {
            String msg = String.format("Next: <a href=\"%s\">Run application server with JRebel agent.</a>", WebLink.getWhatNextLink(product));
            scheduleSuccessfulActivationNotification(msg);
        } else if(licenseTracker.isLicenseRenewed()) {
            scheduleSuccessfulActivationNotification("Thanks for being our customer. You rock!");
        } else if (licensingStatus.hasError() && licensingStatus.errorMessage.getExceptionMessage() != null) {
            printToConsole("Activation failed.", licensingStatus.errorMessage);
        }
    }

    /**
     * Requires init to have run, since getInstance returns the registered instance or null.
     */
    public static void sendVerifyStartupSettingsNotification() {
        LicenseNotifier.getInstance().showVerifyStartup();
    }

    private void showVerifyStartup() {
        String message = "Next: Verify your <a href=\"#options\">JRebel startup settings.</a>";
        // The condition hides the prompt once startup settings were visited, once remote syncs or
        // redeploys exist, or while the license is not valid.
        UserNotificationCondition condition = new VerifyStartupSettingsNotificationCondition();
        scheduleSuccessfulActivationNotification(message, condition);
    }

    private void scheduleSuccessfulActivationNotification(String message) {
        scheduleSuccessfulActivationNotification(message, null);
    }

    private void scheduleSuccessfulActivationNotification(String message, UserNotificationCondition condition) {
        createSingleNotification(Level.INFO, "JRebel activated", message, condition);
    }

    /**
     * Only sets the flag; notifications scheduled after this are held by schedule instead of sent.
     */
    public static void suspendNewNotifications() {
        log.info("suspendNewNotifications");
        shouldSuspendNewNotifications = true;
    }

    /**
     * Takes the held builder and clears it and the suspension flag in one synchronized step.
     */
    private static synchronized Notification.Builder stopAndPopSuspendedNotification() {
        Notification.Builder popped = suspendedNotificationBuilder;
        suspendedNotificationBuilder = null;
        shouldSuspendNewNotifications = false;
        return popped;
    }

    /** Drops the notification held back while suspended, so that resuming sends nothing. */
    public static synchronized void purgeSuspendedNotification() {
        suspendedNotificationBuilder = null;
    }

    /**
     * Suspension is lifted before sending, so at most one held notification is delivered and later
     * ones go straight out.
     */
    public static void resumeNewNotifications() {
        log.info("resumeNewNotifications");
        Notification.Builder builder = stopAndPopSuspendedNotification();
        if (builder != null) {
            builder.send();
        }
    }

    private void dismissPreviousNotification() {
        dismissPreviousNotification(new InvalidLicenseNotificationCondition());
    }

    /*
    This method effectively mutates the notification - the condition listener of previous notification
     */
    private void dismissPreviousNotification(InvalidLicenseNotificationCondition nextCondition) {
        // Switching off the old condition makes its notification invalid; the field is volatile so
        // a thread checking the condition sees the change.
        if (invalidLicenseNotificationCondition != null) {
            invalidLicenseNotificationCondition.keepNotification = false;
        }
        invalidLicenseNotificationCondition = nextCondition;
    }

    private synchronized void scheduleLicenseExpiredNotification() {
        String message = "<a href=\"" + WebLink.JREBEL_RENEW_LICENSE
            + "\">Renew</a>"
            + " or "
            + "<a href=\"openLicenseActivationEnterLicense\">enter license.</a>";

        log.trace("scheduleLicenseExpiredNotification");

        // Adds throttling on top of the base check. Example: show count 2 and last shown 25 hours
        // ago gives true, and the SHOWN event then raises the count to 3, which blocks any further
        // showing; last shown 10 hours ago gives false.
        final InvalidLicenseNotificationCondition nextCondition = new InvalidLicenseNotificationCondition() {
            @Override
            public boolean isNotificationValid(UserNotifications source, Notification notification) {
                if (!super.isNotificationValid(source, notification)) {
                    log.trace("Can not show expired notification due to parent conditions");
                    return false;
                }
                if (getLicenseExpireNotificationShowCount().getValue() >= 3) {
                    log.trace("Can not show expired notification because already shown max times");
                    return false;
                }
                // The timestamp defaults to 0, so the 24-hour test passes before the first
                // showing.
                if (getLastLicenseExpireNotificationTimestamp().getValue() > System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1L)) {
                    log.trace("Can not show expired notification because showed less than 24h ago");
                    return false;
                }
                log.trace("Can show expired license notification");
                return true;
            }
        };
        dismissPreviousNotification(nextCondition);

        Notification.Builder notificationBuilder = UserNotifications.getInstance()
            .startNotification(Repeat.RECURRING, Area.LICENSING, Level.WARNING)
            .setMessage(new HtmlMessageProducer("JRebel license has expired", message))
            .immediate()
            .addStateListener(new UserNotificationEventListener() {
                @Override
                public void onNotificationEvent(NotificationEvent event, UserNotifications source, Notification notification) {
                    if (event == NotificationEvent.SHOWN) {
                        log.trace("Licence expired notification was shown: {}", event);
                        // Both preferences are updated only when the notification is actually
                        // shown, not when it is scheduled.
                        getLastLicenseExpireNotificationTimestamp().setValue(System.currentTimeMillis());
                        getLicenseExpireNotificationShowCount().increment();
                    }
                }
            })
            .setUnavoidable(nextCondition);

        schedule(notificationBuilder);
    }

    /**
     * Removing both preferences brings back their defaults of 0, which allows three more expired
     * warnings.
     */
    public static void resetExpiredLicenseNotificationShowing() {
        log.trace("Licence expired notification preferences reset");

        getLastLicenseExpireNotificationTimestamp().remove();
        getLicenseExpireNotificationShowCount().remove();
    }

    /**
     * Persisted in milliseconds since the epoch under a fixed preference key.
     */
    private static LongPreference getLastLicenseExpireNotificationTimestamp() {
        return PreferencesWrapper.getInstance().getLongPref("ide.license.expired-notification.last-warning-time", 0L);
    }

    private static IntegerPreference getLicenseExpireNotificationShowCount() {
        return PreferencesWrapper.getInstance().getIntegerPref("ide.license.expired-notification.show-count", 0);
    }

    /**
     * Each call turns off the previous invalid-license condition and installs a fresh one, so only
     * the newest recurring notification stays valid. It recurs after 3 hours and is shown for 13
     * minutes, starting to fade after 3.
     */
    private synchronized void scheduleInvalidLicenseNotification(Level alertLevel, String header, String text) {
        log.trace("scheduleInvalidLicenseNotification: " + header + " | " + text);

        dismissPreviousNotification();

        Notification.Builder notificationBuilder = UserNotifications.getInstance()
                .startNotification(Repeat.RECURRING, Area.LICENSING, alertLevel)
                .setMessage(new HtmlMessageProducer(header, text))
                .immediate()
                .setDelayBeforeRecurringShow(TimeUnit.HOURS.toMillis(3))
                .setTimeToShowInMilliseconds(TimeUnit.MINUTES.toMillis(13))
                .setTimeToStartFadeoff(TimeUnit.MINUTES.toMillis(3))
                .setCondition(invalidLicenseNotificationCondition);
        schedule(notificationBuilder);
    }

    private synchronized void createSingleNotification(Level alertLevel, String header, String text, UserNotificationCondition condition) {
        createSingleNotification(alertLevel, header, text, condition, null);
    }

    /**
     * A one-time notification; the listener and the condition are each attached only when
     * non-null.
     */
    private synchronized void createSingleNotification(Level alertLevel, String header, String text,
                                                       UserNotificationCondition condition, UserNotificationEventListener listener) {
        log.trace("createSingleNotification: " + header + " | " + text);

        Notification.Builder notificationBuilder = UserNotifications.getInstance()
            .startNotification(Repeat.ONCE, Area.LICENSING, alertLevel)
            .setMessage(new HtmlMessageProducer(header, text))
            .immediate();
        if (listener != null) {
            notificationBuilder.addStateListener(listener);
        }
        if (condition != null) {
            notificationBuilder.setCondition(condition);
        }
        schedule(notificationBuilder);
    }

    /**
     * While suspended the builder is kept instead of sent, replacing any builder held before.
     */
    private synchronized void schedule(Notification.Builder notificationBuilder) {
        log.trace("schedule notificationBuilder. shouldSuspendNewNotifications=" + shouldSuspendNewNotifications);
        // Ignore this notification for now, but save it for later
        if (shouldSuspendNewNotifications) {
            suspendedNotificationBuilder = notificationBuilder;
        } else {
            notificationBuilder.send();
        }
    }

    public static LicenseNotifier getInstance() {
        return instance.get();
    }

    /**
     * Removes the activation listener, clears the instance, drops any held builder and lifts
     * suspension, so a later init starts from an empty state.
     */
    public static synchronized void dispose() {
        JRebelLicensing.removeActivationFinishedListener(instance.get());
        instance.getAndSet(null);
        suspendedNotificationBuilder = null;
        shouldSuspendNewNotifications = false;
    }

    /**
     * Valid only while it is still kept and the watcher's latest status is invalid, so a
     * notification stops applying once the license becomes valid.
     */
    private static class InvalidLicenseNotificationCondition implements UserNotificationCondition {
        volatile boolean keepNotification = true;

        @Override
        public boolean isNotificationValid(UserNotifications source, Notification notification) {
            return keepNotification && !Watcher.getLastLicensingStatus().isValid();
        }
    }

    private final static class VerifyStartupSettingsNotificationCondition implements UserNotificationCondition {

        /**
         * The statistics provider is fetched once, when the condition is created.
         */
        private final MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();

        @Override
        public boolean isNotificationValid(UserNotifications source, Notification notification) {
            // After the visited flag is saved, the prompt is never shown again.
            if(PreferencesHelper.hasVisitedIdeStartupSettingsWhileActivated()) {
                return false;
            }
            LicensingStatus lastLicensingStatus = Watcher.getLastLicensingStatus();
            if (lastLicensingStatus != null && lastLicensingStatus.isValid()) {
                try {
                    // Any remote sync or redeploy shows that startup already works; the flag is
                    // saved so later checks stop at the first test.
                    if (hasRemoteSyncs() || hasRedeploys()) {
                        PreferencesHelper.saveIdeStartupSettingsVisitedWhileActivated();
                        return false;
                    }
                    return true;

                } catch (Exception e) {
                    log.error("Failed to look up existing stats", e);
                    return true;
                }
            }
            // Reached when the latest status is null or not valid.
            log.warn("Can't show VerifyStartupSettings as license is not valid");
            return false;
        }

        /**
         * Checks the in-memory statistics first, then the persisted total remote-sync count, which
         * defaults to 0.
         */
        private boolean hasRemoteSyncs() {
            if(statistics.getTotalRemoteSyncCount(System.currentTimeMillis()) > 0L) {
                return true;
            }
            final IntegerPreference remoteSyncCount = PreferencesWrapper.getInstance().getIntegerPref("ide.remote.sync-count-total", 0);
            return remoteSyncCount.getValue() > 0;
        }

        private boolean hasRedeploys() {
            return statistics.getTotalRedeployCount(System.currentTimeMillis()) > 0L;
        }
    }
}
