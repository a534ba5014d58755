/*
 * Builds an IDE-notifications metrics message and limits how often it is sent. build adds the
 * common metrics properties, then copies in every blocked-notification metric entry. trySend reads
 * the stored last-send time from preferences. Only when at least seven days have passed does it
 * hand a fresh builder to the IDE metrics instance, with an interceptor attached. The interceptor
 * writes the new send time only after a successful send, so a failed send leaves the old time in
 * place and the next call tries again.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Metrics;
import org.zeroturnaround.javarebel.reporting.interceptors.AroundInterceptor;
import org.zeroturnaround.javarebel.reporting.interceptors.MessageInterceptor;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;

/**
 * Message builder for <code>MessageType.IdeNotifications</code>
 */
public class IdeNotificationsMessageBuilder implements MessageBuilder {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeNotificationsMessageBuilder.class);

  /**
   * Resend interval in days, converted to milliseconds inside trySend.
   */
  private static final int IDE_NOTIFICATIONS_DAYS_UNTIL_RESEND = 7;
  /**
   * Preference key for the last successful send time in epoch milliseconds; it defaults to 0 when
   * unset, so the first call finds the interval elapsed.
   */
  private static final String PREF_IDE_NOTIFICATIONS_LAST_SENT = "ide.notifications-event.last-send-time";

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMD, JRebelMetadata jrMetadata) {
    ReportMessage msg = new ReportMessage(MessageType.IdeNotifications, licenseInfo);

    MixPanelMetricsUtil.addCommonMetricsProperties(msg, jrMetadata, userMD, licenseInfo);

    // add metrics about blocked notifications
    Map<String, Object> blockedNotificationMetrics = NotificationPermissions.getBlockedNotificationMetrics();

    // Each entry becomes its own message property under the key as returned; an empty map adds
    // nothing beyond the common properties.
    for (Map.Entry<String, Object> entry : blockedNotificationMetrics.entrySet()) {
      msg.add(entry.getKey(), entry.getValue());
    }

    return msg;
  }

  /**
   * Tries to send the ide-notifications report, if enough time has passed since last sent (7 days)
   */
  public static boolean trySend() {
    // The preference object is final so the anonymous interceptor below can capture it and write
    // the new time back after sending.
    final LongPreference lastSent = PreferencesWrapper.getInstance().getLongPref(PREF_IDE_NOTIFICATIONS_LAST_SENT, 0L);
    long now = System.currentTimeMillis();
    long sevenDaysInMillis = TimeUnit.DAYS.toMillis(IDE_NOTIFICATIONS_DAYS_UNTIL_RESEND);

    // Seven days is 604,800,000 ms; with the default of 0 the difference is the full current time,
    // so it sends. A stored time later than now gives a negative difference and nothing is sent.
    if (now - lastSent.getValue() >= sevenDaysInMillis) {

      MessageInterceptor interceptor = new AroundInterceptor() {

        @Override
        protected void afterSending(ReportMessage message) {
          log.debug("successfully sent message");
          // Records the completion time rather than reusing now, so the next seven-day window
          // counts from the actual successful send.
          lastSent.setValue(System.currentTimeMillis());
        }

        @Override
        protected void onFailure(ReportMessage message, Exception exception) {
          log.debug("Failed to send message", exception);
        }
      };

      Metrics ideInstance = IdeMetricsInstance.getInstance();
      MessageBuilder messageBuilder = new IdeNotificationsMessageBuilder();

      ideInstance.sendMessage(messageBuilder, Collections.<MessageInterceptor>singletonList(interceptor));

      // True only means the message was passed to sendMessage; success or failure is seen solely
      // by the interceptor callbacks.
      return true;
    }
    return false;
  }
}
