/*
 * Static helpers that fill a ReportMessage with key/value pairs shared by the stats and tech-stack
 * messages. They cover license and consent fields, JVM and OS system properties, and savings
 * figures derived from MetricsStatistics. licenceAndJvmValues reads the license info carried by
 * the message itself and branches on whether the license comes through remoting, which decides
 * where the IDE name comes from and which startup mode is reported. Personal fields go in through
 * addIdentifyOnly only when metrics consent is given; otherwise MetricsConsentUtil is asked to
 * remove them. Timestamps are rendered by toUtcTimeString in a fixed UTC, US-locale pattern.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.JVMName;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

public class StatisticsMessage {
  /**
   * Adds the minimal license and consent fields. The IDE name comes from the license info for
   * remoting licenses and from the user metadata otherwise, and both paths go through the same
   * normalizer.
   */
  public static void addCommonProperties(ReportMessage message, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, Preferences preferences) {
    Licensing.SDKLicenseInfo info = message.getLicenseInfo();

    message.add("reporting.consent", MetricsConsentUtil.hasGivenConsent(preferences))
      .add("ide", info.isLicenseSourceRemoting() ?
        StatisticsNormalizationUtil.normalizeIdeName(info.getIde()) :
        StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide))
      .add("jrebel-version", jRebelMetadata.version)
      .add("license-source", MessageHelper.getLicenseSource(info))
      .add("license-type", MessageHelper.getLicenseType(info));
  }

  /**
   * Every value here comes from JVM system properties or runtime detection, not from the message.
   * native-agent is true whenever the rebel.native.image property is set, whatever its value.
   */
  public static void systemPropertyValues(ReportMessage message) {
    message
      .add("jvm.version", System.getProperty("java.version"))
      .add("jvm.generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")))
      .add("jvm.vendor", System.getProperty("java.vendor"))
      .add("jvm.name", JVMName.detect())
      .add("jvm.version.runtime", System.getProperty("java.runtime.version"))
      .add("os.name", System.getProperty("os.name"))
      .add("os.arch", System.getProperty("os.arch"))
      .add("jvm.bitness", getJvmBitness())
      .add("native-agent", System.getProperty("rebel.native.image") != null);
  }

  /**
   * The consent flag is read once up front, so the reported reporting.consent value and the choice
   * between adding and removing personal data at the end always agree.
   */
  public static void licenceAndJvmValues(final ReportMessage values, final UserMetadata userMetadata,
                                         final JRebelMetadata jRebelMetadata, final Preferences preferences) {
    final Licensing.SDKLicenseInfo info = values.getLicenseInfo();
    final boolean hasMetricsConsent = MetricsConsentUtil.hasGivenConsent(preferences);

    values
      .add("guid", info.getGuid())
      .add("seat-count", info.areSeatsUnlimited() ? "unlimited" : info.getNumberOfSeats());

    // The activation timestamp is sent only for evaluation messages that actually have one.
    if (values.isEval() && info.getActivationTimestamp() != null) {
      values.add("activated", info.getActivationTimestamp());
    }

    values
      .add("jrebel-core", jRebelMetadata.core)
      .add("jrebel-version", jRebelMetadata.version)
      .add("log.agent.level", jRebelMetadata.logLevel);

    // A remoting license reports the IDE from the license info, plus cloud and VM detection. A
    // local license reports IDE details from user metadata and uses startup-mode cli when no IDE
    // name was supplied: a blank ide gives cli, and any non-blank name gives ide.
    if (info.isLicenseSourceRemoting()) {
      values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(info.getIde()));
      values.add("startup-mode", "remoting");

      addPaasProviderValues(values);
      values.add("remote.docker", VMUtil.runsInDocker());
      values.add("remote.vagrant", VMUtil.isVagrantDetected());
    } else {
      values.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));
      values.add("ide-product", userMetadata.ideProduct);
      values.add("ide-version", userMetadata.ideVersion);
      values.add("ide-plugin-version", userMetadata.idePluginVersion);
      if (MessageHelper.isBlank(userMetadata.ide)) {
        values.add("startup-mode", "cli");
      } else {
        values.add("startup-mode", "ide");
      }
    }

    // Source 3 gets license-server fields. The server version is skipped when blank, while the
    // offline-seat flag is added whenever the source is 3.
    if (info.getLicenseSource() == 3) {
      if (!MessageHelper.isBlank(info.getLicenseServerVersion())) {
        values.add("license-server-version",  info.getLicenseServerVersion());
      }
      values.add("license-server.offline-seat",  info.isOfflineLease());
    }

    values
      .add("license-type", MessageHelper.getLicenseType(info))
      .add("license-source", MessageHelper.getLicenseSource(info))
      .add("reporting.consent", hasMetricsConsent);

    if (hasMetricsConsent) {
      addPersonalLicenseInformation(values, info, userMetadata);
    } else {
      MetricsConsentUtil.removePersonalLicenseInformation(values);
    }
  }

  /**
   * Every value here goes through addIdentifyOnly. An order id is only considered when an e-mail
   * is present, and first and last names are added only as a pair, so one blank name suppresses
   * both.
   */
  private static void addPersonalLicenseInformation(final ReportMessage values, final Licensing.SDKLicenseInfo info,
                                                    final UserMetadata userMetadata) {
    values.addIdentifyOnly("$username", userMetadata.rebelUser);

    if (info.getEMail() != null) {
      values.addIdentifyOnly("$email", info.getEMail());
      if (info.getOrderId() != null) {
        values.addIdentifyOnly("order-uid", info.getOrderId());
      }
    }

    if (!MessageHelper.isBlank(info.getFirstName()) && !MessageHelper.isBlank(info.getLastName())) {
      values.addIdentifyOnly("$first_name", info.getFirstName());
      values.addIdentifyOnly("$last_name", info.getLastName());
    }

    if (!MessageHelper.isBlank(info.getZeroIds())) values.addIdentifyOnly("zero-ids", info.getZeroIds());
    // Source 1 sends the authentication code and licensee name; every other source sends the
    // organization instead.
    if (info.getLicenseSource() == 1) {
      values.addIdentifyOnly("myjrebel-authentication-code", info.getMyJRebelAuthenticationCode());
      values.addIdentifyOnly("myjrebel-full-name", info.getLicenseeName());
    } else {
      values.addIdentifyOnly("organization", info.getLicenseeOrganization());
    }

    if (info.getLicenseSource() == 3 && !MessageHelper.isBlank(info.getLicenseServerGuid())) {
      values.addIdentifyOnly("license-server-guid", info.getLicenseServerGuid());
    }

    // UID
    values.addIdentifyOnly("license.uid", info.getUid());

    // Valid from and until
    if (info.isValid() && info.getLicenseSource() != 1) {
      // Validity dates are sent only for valid licenses whose source is not 1. Source 3 takes them
      // from the license-server fields, and the others take them from the local license.
      if (info.getLicenseSource() == 3) {
        values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getLicenseServerLicenseValidFrom()));
        values.addIdentifyOnly("license.valid-until", toUtcTimeString(info.getLicenseServerLicenseValidUntil()));
      } else {
        values.addIdentifyOnly("license.valid-from", toUtcTimeString(info.getValidFrom()));
        // A null valid-until is reported as the string perpetual instead of a timestamp.
        values.addIdentifyOnly("license.valid-until", info.getValidUntil() == null ? "perpetual" : toUtcTimeString(info.getValidUntil().getTimeInMillis()));
      }
    } else {
      // Invalid and source-1 licenses still get both validity keys, explicitly set to null.
      values.addIdentifyOnly("license.valid-from", null);
      values.addIdentifyOnly("license.valid-until", null);
    }
  }

  public static void statisticsValues(ReportMessage values, MetricsStatistics statistics) {
    values

      .add("history-length-in-days", String.valueOf(statistics.getHistoryLengthInDays()))
      .add("redeploy-duration-seconds", String.valueOf(statistics.getRedeployLengthInSeconds()));

    // Hours saved = (redeploys + remote syncs) × redeploy length in seconds ÷ 3600, using float
    // division. For example, 120 redeploys plus 30 syncs at 24 seconds each gives 150 × 24 / 3600
    // = 1.0. The plain redeploy counts added below leave remote syncs out.
    int totalRedeployCountLast30Days = statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days();
    values.add("hours-saved-last-30-days",
      String.valueOf(totalRedeployCountLast30Days * statistics.getRedeployLengthInSeconds() / 3600.0f));
    int totalRedeployCountLast365Days = statistics.getRedeployCountLast365Days() + statistics.getRemoteSyncCountLast365Days();
    values.add("hours-saved-last-365-days",
      String.valueOf(totalRedeployCountLast365Days * statistics.getRedeployLengthInSeconds() / 3600.0f));

    values.add("redeploy-count-last-30-days", String.valueOf(statistics.getRedeployCountLast30Days()));
    values.add("redeploy-count-last-365-days", String.valueOf(statistics.getRedeployCountLast365Days()));

    long lastRedeployTime = statistics.getLastRedeployTime();
    // A last redeploy time of zero or less means none was recorded, so the key is omitted.
    if (lastRedeployTime > 0) {
      values.add("reload.latest-time", toUtcTimeString(lastRedeployTime));
    }

    String[][] usedContainers = statistics.getUsedContainers();
    // Only the first container row is reported: column 0 as the server name and column 1 as its
    // version.
    if (usedContainers.length > 0) {
      values.add("app-server", usedContainers[0][0]);
      values.add("app-server-version", usedContainers[0][1]);
    }
  }

  /**
   * A null calendar yields null instead of a formatted string.
   */
  public static String toUtcTimeString(Calendar calendar) {
    return calendar == null ? null : toUtcTimeString(calendar.getTimeInMillis());
  }

  /**
   * A fresh formatter is built on each call, since SimpleDateFormat instances are not thread-safe.
   * The output has second precision and no zone suffix, although the time is in UTC.
   */
  public static String toUtcTimeString(long timeIntMsec) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(timeIntMsec);
  }

  /**
   * A SecurityException or an unset property adds nothing. Names are matched by prefix, so at most
   * one paas flag is set and an unmatched platform sets none.
   */
  private static void addPaasProviderValues(ReportMessage message) {
    String platformName;
    try {
      platformName = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException e) {
      return;
    }

    if (platformName == null) return;

    if (platformName.startsWith("cloudfoundry")) {
      message.add("paas.cloud-foundry", true);
    } else if (platformName.startsWith("openshift")) {
      message.add("paas.openshift", true);
    } else if (platformName.startsWith("hana")) {
      message.add("paas.hana-cloud", true);
    }
  }

  /**
   * The data-model property is vendor-specific; when it is unset, the string unknown is reported
   * instead of null.
   */
  private static String getJvmBitness() {
    String dataModel = System.getProperty("sun.arch.data.model");
    if (dataModel == null) return "unknown";
    return dataModel;
  }
}
