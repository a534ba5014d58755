/*
 * Defines the reporting contract: a set of string metric keys plus operations that send
 * activation, reload, configured, startup, stats, multicast, cloud remote stats and connectivity
 * messages. Callers can also build the stats message without sending it, and must call shutdown to
 * release the implementation's resources.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;

public interface Metrics {

  /**
   * Keys are dotted strings grouped by prefix, such as "nps." and "ide-support."; the key value,
   * not the constant name, is what appears in reported data.
   */
  public static final String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";
  public static final String NPS_SHOWING_COUNT = "nps.showing-count";
  public static final String NPS_SHOWING_TIME = "nps.showing-time";
  public static final String NPS_TIME_SUBMITTED = "nps.time-submitted";
  public static final String NPS_SCORE = "nps.score";
  public static final String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";
  public static final String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";
  public static final String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";
  public static final String IDE_SUPPORT_ISSUE = "ide-support.issue";
  public static final String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";
  public static final String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";
  public static final String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";
  public static final String IDE_STARTUP_SCENARIO = "ide.startup-scenario";
  public static final String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";
  public static final String IDE_AGENT_SOURCE = "ide.agent.source";
  /**
   * The string value ends in "latest-message", not "timestamp", so code that matches on the key
   * must use the value as written.
   */
  public static final String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";

  /**
   * Takes two separate error callbacks alongside the licence info, so a caller can react to the
   * general error and the activation error independently.
   */
  void sendActivationMessage(Licensing$SDKLicenseInfo sdkLicenceInfo, MessagingErrorCallback errorCallback, MessagingErrorCallback activationErrorCallback);

  void sendReloadMessage();

  void sendConfiguredMessage(boolean runningUnderSdk);

  void sendStartupMessage();

  void sendStatsMessage();

  /**
   * Collects all statistics into a ReportMessage without sending it to the backends
   */
  ReportMessage createStatsMessage();

  void sendMulticastMessage();

  /**
   * The callback parameter is varargs, so callers may pass none, one or several callbacks for this
   * single message.
   */
  void sendCloudRemoteStatsMessage(CloudRemoteStatsMessage message, MessagingCallback... callback);

  void sendConnectivityMessage(boolean isReversedProxy);

  /**
   * Shuts down Metrics and clean up resources (cancels timers, closes threads,...).
   */
  void shutdown();
}
