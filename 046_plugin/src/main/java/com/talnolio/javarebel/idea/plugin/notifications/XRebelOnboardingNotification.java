/*
 * Builds and sends an IDE information notification with three links, and records in shared
 * preferences that it was shown. show checks the preference flag first, then attaches the same
 * check as the notification's condition, plus a state listener that sets the flag on the SHOWN
 * event. That flag, read by shouldShow, is the only state shared between the calls. Each link
 * handler sends a metrics report tagged with the matching MetricsEvent action id; the first link
 * also changes the project's agent selection and the second opens a browser page.
 */
package com.talnolio.javarebel.idea.plugin.notifications;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.runner.selection.AgentSelection;
import com.talnolio.javarebel.idea.plugin.runner.RebelAgentSelectionManager;

import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationEvent;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.feature.NotificationLinkListener;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class XRebelOnboardingNotification {

    private static final Log log = Log.getInstance(XRebelOnboardingNotification.class);

    /**
     * Preference key read by shouldShow and written by saveShownToPrefs; a missing key reads as
     * false, so the notification is offered until the SHOWN event stores true.
     */
    private static final String PREF_NOTIFICATION_SHOWN = "intellij.xrebel.onboarding-shown";
    private static final String MANUAL_URL = "https://docs.vendor.example/ide/onboarding.html";

    /**
     * Maps each link outcome to the string sent under the "action" key of the metrics report built
     * in sendMetrics.
     */
    enum MetricsEvent {
        XREBEL_ENABLED("xrebel-enabled"),
        MORE_INFO("more-info-opened"),
        CLOSED("notification-closed");

        public final String actionId;

        MetricsEvent(String actionId) {
            this.actionId = actionId;
        }
    }

    public static void show(Project project) {

        // Returning early skips building the message and link ids when the flag is already set.
        if (!shouldShow()) {
            return;
        }

        log.info("Showing XRebel onboarding notification");

        // Three distinct ids let each HTML link in the message route to its own listener: each id
        // is embedded in the markup through getUid and then registered with its handler below.
        NotificationLinkListener.UID enableXRebelLink = NotificationLinkListener.UID.create();
        NotificationLinkListener.UID moreInfoLink = NotificationLinkListener.UID.create();
        NotificationLinkListener.UID dismissLink = NotificationLinkListener.UID.create();

        // The condition callback re-reads the flag each time it is evaluated, so the notification
        // is gated by shouldShow both here at entry and through the notification itself.
        UserNotifications.getInstance()
                .startNotification(Repeat.RECURRING, Area.IDE, Level.INFO)
                .setMessage(new HtmlMessageProducer("Introducing XRebel",
                        "JRebel for IntelliJ now includes XRebel, the development-time performance and visibility tool for Java." +
                                "<br/><br/>" + HtmlUtils.link(enableXRebelLink.getUid(), "Enable XRebel") +
                                HtmlUtils.whiteSpace(5) + HtmlUtils.link(moreInfoLink.getUid(), "More info") +
                                HtmlUtils.whiteSpace(5) + HtmlUtils.link(dismissLink.getUid(), "Don't show again")))
                .addLinkListener(enableXRebelLink, () -> enableXRebelClicked(project), true)
                .addLinkListener(moreInfoLink, XRebelOnboardingNotification::moreInfoClicked)
                .addLinkListener(dismissLink, XRebelOnboardingNotification::dismissClicked, true)
                .immediate()
                .setUnavoidable()
                .setCondition((source, notification) -> shouldShow())
                .addStateListener((event, source, notification) -> saveShownToPrefs(event))
                .send();
    }

    private static void enableXRebelClicked(Project project) {
        // Uses the project captured by the lambda in show, so the selection change applies to that
        // project.
        RebelAgentSelectionManager.setSelection(project, AgentSelection.JXR);
        sendMetrics(MetricsEvent.XREBEL_ENABLED);
    }

    private static void moreInfoClicked() {
        BrowserUtil.browse(MANUAL_URL);
        sendMetrics(MetricsEvent.MORE_INFO);
    }

    private static void dismissClicked() {
        sendMetrics(MetricsEvent.CLOSED);
    }

    private static void sendMetrics(MetricsEvent eventType) {
        // The lambda builds the report from the license info it is handed; the user and product
        // metadata arguments are not used.
        IdeMetricsInstance.getInstance().sendMessage((sdkLicenseInfo, userMetadata, jRebelMetadata) -> {
            ReportMessage event = new ReportMessage(MessageType.IntellijXrebelOnboarding, sdkLicenseInfo);
            event.add("action", eventType.actionId);
            return event;
        });
    }

    // Once shown, the notification is not offered again
    private static void saveShownToPrefs(NotificationEvent event) {
        // Every state event reaches this method, but only SHOWN writes the flag; other event
        // values leave the preference unchanged.
        if (event == NotificationEvent.SHOWN) {
            PreferencesWrapper.getInstance().getPrefs().putBoolean(PREF_NOTIFICATION_SHOWN, true);
        }
    }

    private static boolean shouldShow() {
        // Negates the stored flag with a default of false, so an unset key yields true and the
        // notification may be shown.
        return !PreferencesWrapper.getInstance().getPrefs().getBoolean(PREF_NOTIFICATION_SHOWN, false);
    }

}
