/*
 * Builds the key/value payload shared by statistics report messages. loadValues merges three
 * collections in order: license and JVM values, system property values and usage statistics.
 * licenceAndJvmValues reads the license info and the user and agent metadata held by the parent
 * class, and chooses which keys to send by license source and startup mode. statisticsValues
 * derives hours saved and latest-reload data from the MetricsStatistics given at construction. The
 * static getLicenseType and toUtcTimeString helpers are public, so other code can label a license
 * or format a time the same way.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;


import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public abstract class StatisticsMessage extends ReportMessage {

  /**
   * Source of the counters and timestamps read by statisticsValues; subclasses read it directly as
   * well.
   */
  protected final MetricsStatistics statistics;

  public StatisticsMessage(MessageType type, Licensing.SDKLicenseInfo info, UserMetadata userMetadata, JRebelMetadata jRebelMetadata, MetricsStatistics statistics) {
    super(type, info, userMetadata, jRebelMetadata);
    this.statistics = statistics;
  }

  /**
   * Subclasses extend this result by merging their own collection after calling
   * super.loadValues().
   */
  protected ValueCollection loadValues() {
    return ValueCollection.merge(new ValueCollection[]{licenceAndJvmValues(), systemPropertyValues(), statisticsValues()});
  }

  private ValueCollection licenceAndJvmValues() {
    ValueCollection valueCollection = new ValueCollection();

    valueCollection.add("guid", info.getGuid());

    // Order id and seat count are only reported alongside an e-mail, so with no e-mail all three
    // keys are omitted. Unlimited seats send the string "unlimited"; otherwise the seat number is
    // sent boxed as an Integer.
    if (info.getEMail() != null) {
      valueCollection.add("email", info.getEMail());
      if (info.getOrderId() != null) {
        valueCollection.add("order-uid", info.getOrderId());
      }
      valueCollection.add("seat-count", info.areSeatsUnlimited() ? "unlimited" : Integer.valueOf(info.getNumberOfSeats()));
    }
    // Both names must be non-blank; if only one is set, neither is sent.
    if (!isBlank(info.getFirstName()) && !isBlank(info.getLastName())) {
      valueCollection.add("$first_name", info.getFirstName());
      valueCollection.add("$last_name", info.getLastName());
    }

    valueCollection.add("license-source", info.getSourceAsString());

    // The activation time is only sent when isEval() holds and a timestamp exists.
    if (isEval() && info.getActivationTimestamp() != null) {
      valueCollection.add("activated", info.getActivationTimestamp());
    }
    if (!isBlank(info.getZeroIds())) {
      valueCollection.add("zero-ids", info.getZeroIds());
    }

    // Metadata values are added without null checks, unlike the optional license fields above.
    valueCollection.add("jrebel-core", jRebelMetadata.core);
    valueCollection.add("jrebel-version", jRebelMetadata.version);
    valueCollection.add("log.agent.level", jRebelMetadata.logLevel);
    valueCollection.add("user-name", userMetadata.rebelUser);
    valueCollection.add("license-remoting", info.isLicenseSourceRemoting());

    // The IDE name comes from the license info for remote licenses and from user metadata
    // otherwise, normalized the same way in both cases. Remote mode also reports cloud platform,
    // container and VM detection. Local mode reports IDE product details instead, and its startup
    // mode is "ide" when an IDE name is set, else "cli".
    if (info.isLicenseSourceRemoting()) {
      valueCollection.add("ide", StatisticsNormalizationUtil.normalizeIdeName(info.getIde()));
      valueCollection.add("startup-mode", "remoting");
      addPaasProviderValues(valueCollection);
      valueCollection.add("remote.docker", VMUtil.runsInDocker());
      valueCollection.add("remote.vagrant", VMUtil.isVagrantDetected());
    } else {
      valueCollection.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));
      valueCollection.add("ide-product", userMetadata.ideProduct);
      valueCollection.add("ide-version", userMetadata.ideVersion);
      valueCollection.add("ide-plugin-version", userMetadata.idePluginVersion);

      if (!isBlank(userMetadata.ide)) {
        valueCollection.add("startup-mode", "ide");
      } else {
        valueCollection.add("startup-mode", "cli");
      }
    }

    // License source 1 reports the account code and full name; every other source reports the
    // organization instead.
    if (info.getLicenseSource() == 1) {
      valueCollection.add("myjrebel-authentication-code", info.getMyJRebelAuthenticationCode());
      valueCollection.add("myjrebel-full-name", info.getLicenseeName());
    } else {
      valueCollection.add("organization", info.getLicenseeOrganization());
    }


    // For source 3, server version and GUID are skipped when blank, but the offline-seat flag is
    // always sent.
    if (info.getLicenseSource() == 3) {
      if (!isBlank(info.getLicenseServerVersion())) {
        valueCollection.add("license-server-version", info.getLicenseServerVersion());
      }
      if (!isBlank(info.getLicenseServerGuid())) {
        valueCollection.add("license-server-guid", info.getLicenseServerGuid());
      }
      valueCollection.add("license-server.offline-seat", info.isOfflineLease());
    }

    valueCollection.add("license-type", getLicenseType(info));

    valueCollection.add("license.uid", info.getUid());
    // Source 1 passes null for both validity keys. Source 3 formats the license server dates. Any
    // other source uses the license's own dates, and a null end date is sent as "perpetual" rather
    // than null.
    if (info.getLicenseSource() == 1) {
      valueCollection.add("license.valid-from", null);
      valueCollection.add("license.valid-until", null);
    } else if (info.getLicenseSource() == 3) {
      valueCollection.add("license.valid-from", toUtcTimeString(info.getLicenseServerLicenseValidFrom()));
      valueCollection.add("license.valid-until", toUtcTimeString(info.getLicenseServerLicenseValidUntil()));
    } else {
      valueCollection.add("license.valid-from", toUtcTimeString(info.getValidFrom()));
      valueCollection.add("license.valid-until", info.getValidUntil() == null ? "perpetual" : toUtcTimeString(info.getValidUntil().getTimeInMillis()));
    }

    return valueCollection;
  }

  /**
   * For source 3 the checks run in a fixed order: evaluation first, then the seat pool type, then
   * token type 0 or 1. Any other token type, and every other source, falls back to
   * getTypeAsString.
   */
  public static String getLicenseType(Licensing.SDKLicenseInfo info) {
    if (info.getLicenseSource() == 3) {
      if (info.isLicenseServerIsEvaluationLicense()) {
        return "EVALUATION";
      }
      if ("rebelsuite".equals(info.getLicenseServerSeatPoolType())) {
        return "REBELSUITE";
      }
      if (info.getLsTokenType() == 0) {
        return "FLOATING";
      }
      if (info.getLsTokenType() == 1) {
        return "MANAGED";
      }
    }
    return info.getTypeAsString();
  }

  private ValueCollection statisticsValues() {
    ValueCollection valueCollection = new ValueCollection();

    valueCollection.add("history-length-in-days", String.valueOf(statistics.getHistoryLengthInDays()));
    valueCollection.add("redeploy-duration-seconds", String.valueOf(statistics.getRedeployLengthInSeconds()));

    // Each redeploy or remote sync counts as one avoided redeploy of the measured length, so hours
    // = (redeploys + syncs) * seconds / 3600. For example, 20 redeploys and 10 syncs at 120 s give
    // 3600 / 3600.0f = "1.0". The float divisor keeps a result such as 0.5 from truncating to 0.
    valueCollection.add("hours-saved-last-30-days",
                        String.valueOf(((statistics.getRedeployCountLast30Days() + statistics.getRemoteSyncCountLast30Days()) * statistics.getRedeployLengthInSeconds()) / 3600.0f));
    valueCollection.add("hours-saved-last-365-days",
                        String.valueOf(((statistics.getRedeployCountLast365Days() + statistics.getRemoteSyncCountLast365Days()) * statistics.getRedeployLengthInSeconds()) / 3600.0f));

    valueCollection.add("redeploy-count-last-30-days", String.valueOf(statistics.getRedeployCountLast30Days()));
    valueCollection.add("redeploy-count-last-365-days", String.valueOf(statistics.getRedeployCountLast365Days()));

    long lastTimestamp = statistics.getLastRedeployTime();
    // A non-positive time means no reload was recorded, so the key is left out.
    if (lastTimestamp > 0) {
      valueCollection.add("reload.latest-time", toUtcTimeString(lastTimestamp));
    }

    String[][] usedContainers = statistics.getUsedContainers();
    // Only the first container row is reported, with the name at index 0 and the version at index
    // 1. Each row needs at least two entries, and an empty array adds neither key.
    if (usedContainers.length > 0) {
      valueCollection.add("app-server", usedContainers[0][0]);
      valueCollection.add("app-server-version", usedContainers[0][1]);
    }

    return valueCollection;
  }

  public static String toUtcTimeString(Calendar calendar) {
    // A null calendar maps to null instead of a formatted string.
    if (calendar == null) {
      return null;
    }
    return toUtcTimeString(calendar.getTimeInMillis());
  }

  /**
   * The parameter holds epoch milliseconds. The output is UTC but carries no zone suffix or
   * milliseconds. A new formatter per call keeps the mutable SimpleDateFormat out of shared use,
   * and Locale.US keeps the digits independent of the JVM default locale.
   */
  public static String toUtcTimeString(long calendar) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return simpleDateFormat.format(Long.valueOf(calendar));
  }

  /**
   * Called only in remote mode. A SecurityException while reading the property, or an unset
   * property, adds nothing. Otherwise the value's prefix selects one of three platform flags, each
   * sent as TRUE, and an unmatched prefix adds nothing.
   */
  private void addPaasProviderValues(ValueCollection valueCollection) {
    String platform;
    try {
      platform = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException se) {
      return;
    }
    if (platform == null) {
      return;
    }
    if (platform.startsWith("cloudfoundry")) {
      valueCollection.add("paas.cloud-foundry", Boolean.TRUE);
    } else if (platform.startsWith("openshift")) {
      valueCollection.add("paas.openshift", Boolean.TRUE);
    } else if (platform.startsWith("hana")) {
      valueCollection.add("paas.hana-cloud", Boolean.TRUE);
    }
  }
}
