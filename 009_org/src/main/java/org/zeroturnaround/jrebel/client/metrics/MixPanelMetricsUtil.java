package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.MetricsSDKLicenseInfoWrapper;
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
      MetricsSDKLicenseInfoWrapper info = new MetricsSDKLicenseInfoWrapper(licenseInfo);
      msg.add("license-source", MessageHelper.getLicenseSource(info))
          .add("license-type", MessageHelper.getLicenseType(info));
    }
  }

  /**
   * protocol://host, or with test storage the staging host: the first label gets "-staging", and
   * a bare domain (two labels) becomes www-staging.domain.
   */
  public static String translateToStagingProtocolAndHost(String protocol, String host) {
    if (RebelConf.hasTestStorage()) {
      int dot = host.indexOf('.');
      if (dot < 0 || host.indexOf('.', dot + 1) < 0) {
        host = "www-staging." + host;
      } else {
        host = host.substring(0, dot) + "-staging" + host.substring(dot);
      }
    }
    return protocol + "://" + host;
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
