/*
 * Supplies the field set shared by statistics messages. fillValues adds license, user, JRebel, JVM
 * and IDE fields from info, userMetadata and jRebelMetadata, then metrics fields when
 * MetricsStatistics is enabled. Subclasses call super.fillValues() first and then append their own
 * keys. Which keys appear depends on the license source code, the remoting flag and the token
 * type. toUtcTimeString is the timestamp formatter that subclasses use too.
 */
package org.zeroturnaround.javarebel.reporting.model.impl;

import com.talnolio.javarebel.tN;
import com.talnolio.javarebel.tO;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.zeroturnaround.javarebel.Licensing$SDKLicenseInfo;
import org.zeroturnaround.javarebel.MetricsStatistics;
import org.zeroturnaround.javarebel.MetricsStatisticsFactory;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.StatisticsNormalizationUtil;
import org.zeroturnaround.javarebel.reporting.VMUtil;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/** Basic statistics message. */
public abstract class StatisticsMessage extends ReportMessage {

  public StatisticsMessage(String id, MessageType messageType,
      Licensing$SDKLicenseInfo info, UserMetadata userMetadata,
      JRebelMetadata jRebelMetadata) {
    super(id, messageType, info, userMetadata, jRebelMetadata);
  }

  @Override
  protected void fillValues() {
    // info is dereferenced without a null check, so statistics messages need license info.
    addValue("guid", info.getGuid());
    // email and seat-count are sent only when the license has an e-mail, and order-id also needs
    // an order id.
    if (info.getEMail() != null) {
      addValue("email", info.getEMail());
      if (info.getOrderId() != null) {
        addValue("order-id", info.getOrderId());
      }
      // Unlimited seats are sent as the text "unlimited" instead of a count.
      addValue("seat-count", info.areSeatsUnlimited() ? "unlimited" :
        tN.a(info.getNumberOfSeats()));
    }

    // Both names must be non-blank, or neither is sent.
    if (!isBlank(info.getFirstName()) &&
        !isBlank(info.getLastName())) {
      addValue("$first_name", info.getFirstName());
      addValue("$last_name", info.getLastName());
    }
    addValue("license-source", info.getSourceAsString());

    if (isEval() && info.getActivationTimestamp() != null) {
      addValue("activated", info.getActivationTimestamp());
    }
    if (!isBlank(info.getZeroIds())) {
      addValue("zero-ids", info.getZeroIds());
    }
    addValue("jrebel-core", jRebelMetadata.core);
    addValue("jrebel-version", jRebelMetadata.version);
    addValue("jvm-version", System.getProperty("java.version"));
    addValue("jvm-vendor", System.getProperty("java.vendor"));
    addValue("os-name", System.getProperty("os.name"));
    addValue("user-name", userMetadata.rebelUser);
    addValue("license-remoting", info.isLicenseSourceRemoting());
    // Remoting startups take the IDE from the license info and add PaaS, Docker and Vagrant flags.
    // Other startups take IDE details from userMetadata and choose standalone or ide mode.
    if (info.isLicenseSourceRemoting()) {
      addValue("ide", StatisticsNormalizationUtil.normalizeIdeName(info.getIde()));
      addValue("startup-mode", "remoting");
      addPaasProviderValues();
      addValue("remote.docker", VMUtil.runsInDocker());
      addValue("remote.vagrant", VMUtil.isVagrantDetected());
    } else {
      addValue("ide", StatisticsNormalizationUtil.normalizeIdeName(userMetadata.ide));
      addValue("ide-product", userMetadata.ideProduct);
      addValue("ide-version", userMetadata.ideVersion);
      addValue("ide-plugin-version", userMetadata.idePluginVersion);
      // No IDE reported means a standalone start
      if (isBlank(userMetadata.ide)) {
        addValue("startup-mode", "standalone");
      } else {
        addValue("startup-mode", "ide");
      }
    }

    // Source 1 sends the MyJRebel code and the licensee name. Any other source sends the
    // organization and valid-until, where a null end date is sent as "perpetual".
    if (info.getLicenseSource() == 1) {
      addValue("myjrebel-authentication-code", info.getMyJRebelAuthenticationCode());
      addValue("myjrebel-full-name", info.getLicenseeName());
    } else {
      addValue("valid-until", String.valueOf(info.getValidUntil() == null ? "perpetual" :
        StatisticsMessage.toUtcTimeString(info.getValidUntil().getTimeInMillis())));
      addValue("organization", info.getLicenseeOrganization());
    }
    // For source 3, token types 0 and 1 map to fixed names and other types fall back to the type
    // string. The server version and guid are added when non-blank, along with the offline-lease
    // flag.
    if (info.getLicenseSource() == 3) {
      if (info.getLsTokenType() == 0) {
        addValue("license-type", "FLOATING");
      } else if (info.getLsTokenType() == 1) {
        addValue("license-type", "MANAGED");
      } else {
        addValue("license-type", info.getTypeAsString());
      }

      if (!isBlank(info.getLicenseServerVersion())) {
        addValue("license-server-version", info.getLicenseServerVersion());
      }
      if (!isBlank(info.getLicenseServerGuid())) {
        addValue("license-server-guid", info.getLicenseServerGuid());
      }
      addValue("license-server.offline-seat", info.isOfflineLease());
    } else {
      addValue("license-type", info.getTypeAsString());
    }

    // uid is sent for every source except 1 and 3, and a null uid is sent as "UNKNOWN".
    if (info.getLicenseSource() != 3 &&
        info.getLicenseSource() != 1) {
      addValue("uid", info.getUid() != null ? info.getUid() : "UNKNOWN");
    }
    MetricsStatistics metricsStats = MetricsStatisticsFactory.getInstance();
    if (metricsStats.isEnabled()) {
      addStatisticsValues(metricsStats);
    }
  }

  private void addStatisticsValues(MetricsStatistics metricsStats) {
    addValue("history-length-in-days", String.valueOf(metricsStats.getHistoryLengthInDays()));
    addValue("redeploy-duration-seconds", String.valueOf(metricsStats.getRedeployLengthInSeconds()));

    // Hours saved equal the redeploy count times the redeploy seconds, divided by 3600. The float
    // divisor keeps fractions: 12 redeploys of 90 s give 0.3.
    addValue("hoursSavedLast30Days", String.valueOf(
        metricsStats.getRedeployCountLast30Days() * metricsStats.getRedeployLengthInSeconds() / 3600F));
    addValue("hoursSavedLast365Days", String.valueOf(
        metricsStats.getRedeployCountLast365Days() * metricsStats.getRedeployLengthInSeconds() / 3600F));

    addValue("redeploy-count-last-30-days",
        String.valueOf(metricsStats.getRedeployCountLast30Days()));
    addValue("redeploy-count-last-365-days",
        String.valueOf(metricsStats.getRedeployCountLast365Days()));

    long lastRedeployTime = metricsStats.getLastRedeployTime();
    // A time of zero or below adds no key.
    if (lastRedeployTime > 0) {
      addValue("reload.latest-time", toUtcTimeString(lastRedeployTime));
    }

    String[][] usedContainers = metricsStats.getUsedContainers();
    // Only the first container's name and version are sent, and an empty array adds neither.
    if (usedContainers.length > 0) {
      addValue("app-server", usedContainers[0][0]);
      addValue("app-server-version", usedContainers[0][1]);
    }
  }

  public static String toUtcTimeString(long time) {
    // A new SimpleDateFormat is made per call, because that class is not thread-safe. The zone is
    // pinned to UTC, so the output does not depend on the JVM's default zone.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formatter.format(tO.a(time));
  }

  private void addPaasProviderValues() {
    String platformStr = null;
    // A SecurityException is handled like an unset property, and no PaaS keys are added.
    try {
      platformStr = System.getProperty("rebel.cloud.platform");
    } catch (SecurityException e) {
      return;
    }

    if (platformStr == null) {
      return;
    }

    // Matching is by prefix, and a platform that matches none of the prefixes adds nothing.
    if (platformStr.startsWith("cloudfoundry")) {
      addValue("paas.cloud-foundry", Boolean.TRUE);
    } else if (platformStr.startsWith("openshift")) {
      addValue("paas.openshift", Boolean.TRUE);
    } else if (platformStr.startsWith("hana")) {
      addValue("paas.hana-cloud", Boolean.TRUE);
    }
  }
}
