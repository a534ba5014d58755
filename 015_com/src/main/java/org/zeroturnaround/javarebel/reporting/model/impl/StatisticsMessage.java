/*
 * Collects the property-filling helpers that the message builders call in turn on one
 * ReportMessage. licenceAndJvmValues adds identity, license, and IDE or remoting details, and
 * gates personal fields on reporting consent. systemPropertyValues records JVM, OS and launch mode
 * from system properties. statisticsValues turns usage counters into reload counts and estimated
 * hours saved. setupGuideValues and remoteServerValues copy stored preference values when present,
 * and toUtcTimeString gives every timestamp the same UTC format. The helpers keep no state; the
 * only thing they share is the message they fill.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.preferences.ReadOnlyPreferences;
import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.JVMName;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.MessageHelper;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.util.MetricsConsentUtil;

public class StatisticsMessage {

  /**
   * Adds consent, the normalized IDE name, the library version, and the license source and type.
   * Register messages get no consent entry. A jrebel-version already on the message is kept rather
   * than overwritten.
   */
  public static void addCommonProperties(final ReportMessage message, final UserMetadata userMetadata, final JRebelMetadata libraryInfo,
                                         final ReadOnlyPreferences currentStatsSnapshot) {
    final ILicensing.SDKLicenseInfo licensingInfo = message.getLicenseInfo();

    if (message.getType() != MessageType.Register) {
      message.add("reporting.consent", MetricsConsentUtil.hasGivenConsent(currentStatsSnapshot));
    }
    message.add("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));

    if (!message.getProperties().containsKey("jrebel-version")) {
      message.add("jrebel-version", libraryInfo.version);
    }

    message.add("license-source", MessageHelper.getLicenseSource(licensingInfo));
    message.add("license-type", MessageHelper.getLicenseType(licensingInfo));
  }

  public static void systemPropertyValues(ReportMessage message) {
    // Reads JVM and OS facts straight from system properties on each call. native-agent is true
    // when rebel.native.image is set to any non-empty value. startup-mode is "ide" when
    // rebel.env.ide is non-empty and "cli" otherwise. Several builders remove native-agent again
    // after this call.
    message.add("jvm.version", System.getProperty("java.version"))
            .add("jvm.generation", StatisticsNormalizationUtil.normalizeJavaMajor(System.getProperty("java.version")))
            .add("jvm.vendor", System.getProperty("java.vendor"))
            .add("jvm.name", JVMName.detect())
            .add("jvm.version.runtime", System.getProperty("java.runtime.version"))
            .add("os.name", System.getProperty("os.name"))
            .add("os.arch", System.getProperty("os.arch"))
            .add("jvm.bitness", getJvmBitness())
            .add("native-agent", !System.getProperty("rebel.native.image", "").isEmpty())
            .add("startup-mode", System.getProperty("rebel.env.ide", "").isEmpty() ? "cli" : "ide");
  }

  /**
   * Fills identity and license fields, then either IDE details for local licenses or PaaS, Docker
   * and Vagrant flags for remoting licenses. Consent is read once at the start and decides at the
   * end whether personal identify-only fields are added or stripped.
   */
  public static void licenceAndJvmValues(final ReportMessage message, final UserMetadata userMetadata, final JRebelMetadata libraryInfo,
                                         final ReadOnlyPreferences currentStatsSnapshot) {
    final ILicensing.SDKLicenseInfo licensingInfo = message.getLicenseInfo();
    boolean hasGivenConsent = MetricsConsentUtil.hasGivenConsent(currentStatsSnapshot);

    message.add("guid", licensingInfo.getGuid());
    // The value is the string "unlimited" or the seat count, so its type depends on the license.
    message.add("seat-count", licensingInfo.areSeatsUnlimited() ? "unlimited" : licensingInfo.getNumberOfSeats());

    // The activation timestamp is sent only for evaluation messages that have one.
    if (message.isEval() && licensingInfo.getActivationTimestamp() != null) {
      message.add("activated", licensingInfo.getActivationTimestamp());
    }

    message.add("jrebel-core", libraryInfo.core);
    message.add("log.agent.level", libraryInfo.logLevel);

    // Remoting and local licenses get separate key sets: remote environment flags in one case, IDE
    // product details in the other.
    if (licensingInfo.isLicenseSourceRemoting()) {
      addPaasProviderValues(message);

      message.add("remote.docker", VMUtil.runsInDocker());
      message.add("remote.vagrant", VMUtil.isVagrantDetected());
    } else {
      message.add("ide-product", userMetadata.ideProduct);
      message.add("ide-version", userMetadata.ideVersion);
      message.add("ide-plugin-version", userMetadata.idePluginVersion);
    }

    // For server licenses, the version and host are added only when present. The offline-seat flag
    // is always added.
    if (licensingInfo.isLicenseSourceServer()) {
      if (!MessageHelper.isBlank(licensingInfo.getLicenseServerVersion())) {
        message.add("license-server-version", licensingInfo.getLicenseServerVersion());
      }

      if (licensingInfo.getLicenseLocation() != null && licensingInfo.getLicenseLocation().getHost() != null) {
        message.add("license-host", licensingInfo.getLicenseLocation().getHost());
      }

      message.add("license-server.offline-seat", licensingInfo.isOfflineLease());
    }

    if (!MessageHelper.isBlank(licensingInfo.getTags())) {
      message.add("license.tags", licensingInfo.getTags());
    }

    // reporting.consent is added here for every message type that uses this helper. Consent then
    // chooses between adding personal data and removing it through MetricsConsentUtil.
    message.add("reporting.consent", hasGivenConsent);
    if (hasGivenConsent) {
      addPersonalLicenseInformation(message, licensingInfo, userMetadata);
    } else {
      MetricsConsentUtil.removePersonalLicenseInformation(message);
    }
  }

  /**
   * Adds identify-only personal and license fields. Username, organization and license.uid are
   * added unconditionally; the other fields need a non-null or non-blank source value.
   */
  private static void addPersonalLicenseInformation(ReportMessage message, ILicensing.SDKLicenseInfo licensingInfo, UserMetadata userMetadata) {
    message.addIdentifyOnly("$username", userMetadata.rebelUser);

    if (licensingInfo.getEMail() != null) {
      message.addIdentifyOnly("$email", licensingInfo.getEMail());

      // order-uid is only ever sent together with an e-mail.
      if (licensingInfo.getOrderId() != null) {
        message.addIdentifyOnly("order-uid", licensingInfo.getOrderId());
      }
    }

    // First and last names are sent as a pair or not at all.
    if (!MessageHelper.isBlank(licensingInfo.getFirstName()) && !MessageHelper.isBlank(licensingInfo.getLastName())) {
      message.addIdentifyOnly("$first_name", licensingInfo.getFirstName());
      message.addIdentifyOnly("$last_name", licensingInfo.getLastName());
    }

    if (!MessageHelper.isBlank(licensingInfo.getZeroIds())) {
      message.addIdentifyOnly("zero-ids", licensingInfo.getZeroIds());
    }

    if (!MessageHelper.isBlank(licensingInfo.getAccountIds())) {
      message.addIdentifyOnly("account.id", licensingInfo.getAccountIds());
    }

    message.addIdentifyOnly("organization", licensingInfo.getLicenseeOrganization());

    // The license server GUID is sent only for server-sourced licenses.
    if (licensingInfo.isLicenseSourceServer() && !MessageHelper.isBlank(licensingInfo.getLicenseServerGuid())) {
      message.addIdentifyOnly("license-server-guid", licensingInfo.getLicenseServerGuid());
    }

    message.addIdentifyOnly("license.uid", licensingInfo.getUid());

    // Invalid licenses get null validity dates, and server licenses use the server's validity
    // window. Other licenses use their own dates, and a missing end date is reported as
    // "perpetual".
    if (!licensingInfo.isValid()) {
      message.addIdentifyOnly("license.valid-from", null);
      message.addIdentifyOnly("license.valid-until", null);
    } else if (licensingInfo.isLicenseSourceServer()) {
      message.addIdentifyOnly("license.valid-from", toUtcTimeString(licensingInfo.getLicenseServerLicenseValidFrom()));
      message.addIdentifyOnly("license.valid-until", toUtcTimeString(licensingInfo.getLicenseServerLicenseValidUntil()));
    } else {
      message.addIdentifyOnly("license.valid-from", toUtcTimeString(licensingInfo.getValidFrom()));
      message.addIdentifyOnly("license.valid-until", licensingInfo.getValidUntil() == null ? "perpetual" : toUtcTimeString(licensingInfo.getValidUntil().getTimeInMillis()));
    }
  }

  /**
   * Turns usage counters into string properties. Hours saved count both redeploys and remote
   * syncs, each valued at one full redeploy duration.
   */
  public static void statisticsValues(final ReportMessage message, final MetricsStatistics stats) {
    message.add("history-length-in-days", String.valueOf(stats.getHistoryLengthInDays()));
    message.add("redeploy-duration-seconds", String.valueOf(stats.getRedeployLengthInSeconds()));

    // For example, 40 redeploys plus 5 remote syncs at 60 seconds each give 45 * 60 / 3600 = 0.75
    // hours.
    final float hoursSavedLast30Days = (stats.getRedeployCountLast30Days() + stats.getRemoteSyncCountLast30Days()) * stats.getRedeployLengthInSeconds() / 3600.0F;
    message.add("hours-saved-last-30-days", String.valueOf(hoursSavedLast30Days));

    final float hoursSavedLast365Days = (stats.getRedeployCountLast365Days() + stats.getRemoteSyncCountLast365Days()) * stats.getRedeployLengthInSeconds() / 3600.0F;
    message.add("hours-saved-last-365-days", String.valueOf(hoursSavedLast365Days));

    message.add("redeploy-count-last-30-days", String.valueOf(stats.getRedeployCountLast30Days()));
    message.add("redeploy-count-last-365-days", String.valueOf(stats.getRedeployCountLast365Days()));

    final long lastRedeployTime = stats.getLastRedeployTime();
    // A last redeploy time of zero or less means none is recorded, so the key is omitted.
    if (lastRedeployTime > 0) {
      message.add("reload.latest-time", toUtcTimeString(lastRedeployTime));
    }

    final UsedContainer[] usedContainers = stats.getUsedContainers();
    // Only the first used container is reported; an empty array adds no app-server keys.
    if (usedContainers.length > 0) {
      final UsedContainer container = usedContainers[0];

      message.add("app-server", container.name);
      message.add("app-server-version", container.version);

      // The main class and jar are added only for a container named UNKNOWN.
      if ("UNKNOWN".equals(container.name)) {
        message.add("app-server.main-class", container.mainClass);
        message.add("app-server.main-jar", container.mainJar);
      }
    }

    // The cloud platform is sent only when the statistics report one.
    String cloudPlatform = stats.getCloudPlatform();
    if (cloudPlatform != null) {
      message.add("cloud-platform", cloudPlatform);
    }
  }

  /**
   * Package-private. Copies the stored setup-guide state under the same key when one is saved.
   */
  static void setupGuideValues(ReportMessage message, ReadOnlyPreferences snapshot) {
    message.addIfNotNull("ide.setup-guide.state", snapshot.get("ide.setup-guide.state"));
  }

  /**
   * Copies seven remote-server deployment and sync values from the snapshot under the same keys,
   * skipping absent ones.
   */
  public static void remoteServerValues(ReportMessage message, ReadOnlyPreferences snapshot) {
    message.addIfNotNull("remoteserver.deployment.app-deployed-time", snapshot.get("remoteserver.deployment.app-deployed-time"));
    message.addIfNotNull("remoteserver.deployment.app-deployed-locally", snapshot.get("remoteserver.deployment.app-deployed-locally"));
    message.addIfNotNull("remoteserver.deployment.app-deployed-noremoting", snapshot.get("remoteserver.deployment.app-deployed-noremoting"));
    message.addIfNotNull("remoteserver.sync.unknown-id-time", snapshot.get("remoteserver.sync.unknown-id-time"));
    message.addIfNotNull("remoteserver.sync.ide-pass-missing-time", snapshot.get("remoteserver.sync.ide-pass-missing-time"));
    message.addIfNotNull("remoteserver.sync.server-pass-missing-time", snapshot.get("remoteserver.sync.server-pass-missing-time"));
    message.addIfNotNull("remoteserver.sync.pass-mismatch-time", snapshot.get("remoteserver.sync.pass-mismatch-time"));
  }

  /**
   * A null calendar gives null, so callers can pass optional dates straight through.
   */
  public static String toUtcTimeString(final Calendar calendar) {
    if (calendar == null) {
      return null;
    }

    return toUtcTimeString(calendar.getTimeInMillis());
  }

  /**
   * A new SimpleDateFormat is built on each call, because instances are not thread-safe. Output
   * has seconds precision and no zone suffix; for example, 1500 ms becomes 1970-01-01T00:00:01.
   */
  public static String toUtcTimeString(final long time) {
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    return dateFormat.format(time);
  }

  /**
   * Sets at most one paas flag, chosen by the prefix of rebel.cloud.platform. A missing property,
   * a refused read or an unknown prefix adds nothing.
   */
  private static void addPaasProviderValues(ReportMessage message) {
    String cloudPlatform;
    try {
      cloudPlatform = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException e) {
      // When running with custom security manager,
      // reading system properties can be forbidden
      return;
    }

    if (cloudPlatform == null) {
      return;
    }

    if (cloudPlatform.startsWith("cloudfoundry")) {
      message.add("paas.cloud-foundry", Boolean.TRUE);
    } else if (cloudPlatform.startsWith("openshift")) {
      message.add("paas.openshift", Boolean.TRUE);
    } else if (cloudPlatform.startsWith("hana")) {
      message.add("paas.hana-cloud", Boolean.TRUE);
    }
  }

  /**
   * Returns sun.arch.data.model as is, or "unknown" when the property is absent.
   */
  private static String getJvmBitness() {
    String propertyValue = System.getProperty("sun.arch.data.model");
    if (propertyValue == null) {
      return "unknown";
    }

    return propertyValue;
  }
}
