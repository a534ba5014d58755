/*
 * Declares the operations for sending report messages and the key strings those messages and
 * preferences use. The operations send startup, reload, stats, multicast, connectivity,
 * activation, NPS and configured messages. Others build a stats message without sending it,
 * persist VM stats properties, or shut down.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

public interface Metrics {

  /**
   * Each constant holds only a key string. Other code uses the value, not the Java name, so
   * changing a value changes which key is read or written.
   */
  public static final String IDE_COUNT_PROJECTS_WITH_JREBEL_ENABLED = "ide.projects-with-jrebel";

  public static final String IDE_COUNT_JAVA_PROJECTS = "ide.java-projects";

  public static final String IDE_COUNT_JAVA_SERVERS = "ide.java-servers";

  /**
   * Keys sharing the "nps." prefix cover how often and when the prompt showed, when it was
   * submitted, the score, and whether a notification was shown.
   */
  public static final String NPS_SHOWING_COUNT = "nps.showing-count";

  public static final String NPS_SHOWING_TIME = "nps.showing-time";

  public static final String NPS_TIME_SUBMITTED = "nps.time-submitted";

  public static final String NPS_SCORE = "nps.score";

  public static final String NPS_NOTIFICATION_SHOWN = "nps.notification.shown";

  /**
   * Keys sharing the "ide-support." prefix cover send time and result, the issue, the zip size and
   * the total usage count.
   */
  public static final String IDE_SUPPORT_SEND_TIME = "ide-support.send-time";

  public static final String IDE_SUPPORT_SEND_RESULT = "ide-support.send-result";

  public static final String IDE_SUPPORT_ISSUE = "ide-support.issue";

  public static final String IDE_SUPPORT_ZIP_SIZE_KB = "ide-support.zip-size-kb";

  public static final String IDE_SUPPORT_TOTAL_USAGE_COUNT = "ide-support.total-usage-count";

  /**
   * The three "rebel-xml." keys describe what generated the file and which tool and plugin
   * versions did so.
   */
  public static final String REBEL_XML_GENERATED_BY = "rebel-xml.generated-by";

  public static final String REBEL_XML_BUILD_TOOL_VERSION = "rebel-xml.build-tool-version";

  public static final String REBEL_XML_PLUGIN_VERSION = "rebel-xml.plugin-version";

  public static final String IDE_STARTUP_SCENARIO = "ide.startup-scenario";

  public static final String IDE_NOTIFICATIONS_DISABLED = "ide.notifications.disabled";

  public static final String IDE_AGENT_SOURCE = "ide.agent.source";

  public static final String IDE_REBEL_XML_CUSTOM_LOCATION = "ide.rebel-xml.custom-location";

  public static final String IDE_PROTOCOL_LATEST_MESSAGE_TIMESTAMP = "ide-protocol.latest-message";

  /**
   * This value, "send-stats-from-ide", lacks the "ide." prefix its name suggests, so searching for
   * "ide." will not find it.
   */
  public static final String IDE_SENDING_STATS_TIMESTAMP = "send-stats-from-ide";

  public static final String STATS_SENT_BY = "stats.sent-by";

  public static final String IDE_SWITCHED_TO_NIGHTLY = "ide.switched-to-nightly";

  public static final String IDE_ECLIPSE_PLUGIN_JR_JEE = "ide.eclipse.plugin.jr-jee";

  public static final String IDE_ECLIPSE_PLUGIN_JR_MAVEN = "ide.eclipse.plugin.jr-maven";

  public static final String IDE_ECLIPSE_PLUGIN_MAVEN = "ide.eclipse.plugin.maven";

  public static final String IDE_ECLIPSE_PLUGIN_GRADLE = "ide.eclipse.plugin.gradle";

  public static final String IDE_ECLIPSE_PLUGIN_ENTERPRISE = "ide.eclipse.plugin.jst";

  public static final String IDE_AGENT_AUTOSWITCH_TIME = "ide.agent.autoswitch.time";

  public static final String IDE_AGENT_AUTOSWITCH_REASON = "ide.agent.autoswitch.reason";

  /**
   * The key text starts with "migration.", not with the constant's own name.
   */
  public static final String ZTLM_MIGRATION_TIME = "migration.ztlm-automigrated-at";

  void sendStartupMessage();

  void sendReloadMessage();

  void sendStatsMessage();

  /**
   * This overload adds three inputs the parameterless form lacks: a flag named ignoreThreshold, a
   * map of extra properties, and an array of callbacks.
   */
  void sendStatsMessage(boolean ignoreThreshold, Map toIncludeInStats, MessagingCallback[] callbacks);

  void sendMulticastMessage();

  void sendConnectivityMessage(boolean status);

  /**
   * Takes two error callbacks, a primary one and a fallback, besides the licence info and extra
   * properties.
   */
  void sendActivationMessage(Licensing.SDKLicenseInfo licenseId, Map toIncludeInStats,
      MessagingErrorCallback errorCallback, MessagingErrorCallback fallBackErrorCallback);
  
  void sendNPSMessage(Map toIncludeInStats);

  void persistVmStatsProperties();

  /**
   * Returns a stats message instead of sending it.
   */
  ReportMessage createStatsMessage();

  void sendConfiguredMessage(boolean hasCustomLocation);

  void shutdown();

}
