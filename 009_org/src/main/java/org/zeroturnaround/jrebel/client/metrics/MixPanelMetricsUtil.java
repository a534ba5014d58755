package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;

/**
 * Properties that every message sent from the IDE plug-in carries, under the same keys as the
 * agent's statistics messages.
 */
public class MixPanelMetricsUtil {

  public static void addCommonMetricsProperties(ReportMessage msg, JRebelMetadata jrMetadata, UserMetadata userMD,
      Licensing.SDKLicenseInfo licenseInfo) {
    msg.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMD.ide))
        .add("ide-product", userMD.ideProduct)
        .add("ide-version", userMD.ideVersion)
        .add("ide-plugin-version", userMD.idePluginVersion)
        .add("jrebel-core", jrMetadata.core)
        .add("jrebel-version", jrMetadata.version);
    if (licenseInfo != null) {
      msg.add("license-source", MessageHelper.getLicenseSource(licenseInfo))
          .add("license-type", MessageHelper.getLicenseType(licenseInfo));
    }
  }

  /**
   * True when neither a reload nor a remote sync has been counted so far.
   */
  public static boolean doesNotHaveAnyReloads() {
    MetricsStatistics statistics = MetricsStatisticsProvider.getInstance();
    long now = System.currentTimeMillis();
    return statistics.getTotalRedeployCount(now) == 0 && statistics.getTotalRemoteSyncCount(now) == 0;
  }
}
