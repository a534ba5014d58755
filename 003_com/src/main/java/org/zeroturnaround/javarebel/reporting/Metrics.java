/*
 * Contract for sending report messages of several kinds, plus string constants used as metric
 * property keys. MetricsBuilder.build returns a MixpanelMetrics for this contract.
 */
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.SDKLicenceInfoProvider;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.impl.CloudRemoteStatsMessage;

public interface Metrics {
  /**
   * Key constants grouped by prefix: ide., nps., ide-support. and rebel-xml.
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

  /**
   * Unlike the other send methods, this one takes the SDK license info itself, along with two
   * separate error callbacks.
   */
  public void sendActivationMessage(Licensing.SDKLicenseInfo licenseInfo, MessagingErrorCallback flushCountersCompletedWithErrorCallback, MessagingErrorCallback uploadIdeMetricsCompletedWithErrorCallback);
  public void sendReloadMessage(SDKLicenceInfoProvider licenseInfo);
  /**
   * The configured and connectivity messages also take a flag telling whether this is a first
   * install.
   */
  public void sendConfiguredMessage(SDKLicenceInfoProvider licenseInfo, boolean firstInstall);
  public void sendStartupMessage(SDKLicenceInfoProvider licenseInfo);
  public void sendStatsMessage(SDKLicenceInfoProvider licenseInfo);
  /**
   * Returns the stats message instead of sending it, unlike the void send methods.
   */
  public ReportMessage createStatsMessage(SDKLicenceInfoProvider sdkLicenceInfoProvider);
  public void sendMulticastMessage(SDKLicenceInfoProvider licenseInfo);
  /**
   * Takes a message the caller has already built, plus an array of callbacks, rather than a
   * license provider.
   */
  public void sendCloudRemoteStatsMessage(CloudRemoteStatsMessage cloudRemoteStatsMessage, MessagingCallback[] messagingCallbacks);
  public void sendConnectivityMessage(SDKLicenceInfoProvider licenseInfo, boolean firstInstall);
}
