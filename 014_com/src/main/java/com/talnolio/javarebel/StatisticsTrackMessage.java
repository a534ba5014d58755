/*
 * Base track message that gathers installation, license, IDE, JVM, OS, redeploy statistics and
 * app-server details into properties. Subclasses supply the event name and may add to or replace
 * these properties. The statistics object is fetched once per build and queried for each value.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;

import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;

public abstract class StatisticsTrackMessage extends BaseTrackingMessage {

  public StatisticsTrackMessage(LicenseInfo license) {
    super(license);
  }

  @Override protected void buildProperties() {
    Statistics statistics = StatisticsFactory.getInstance();

    putProperty("guid", InstallationGuid.getGuid());
    // Unlike getIdentity, this never substitutes the email; a detailed license's email goes under
    // its own key below.
    putProperty("uid", license.getUid() != null ? license.getUid() : "UNKNOWN");
    if (license instanceof DetailedLicenseInfo) {
      if (((DetailedLicenseInfo) license).getEmail() != null) {
        putProperty("email", ((DetailedLicenseInfo) license).getEmail());
      }
      putProperty("order-id", ((DetailedLicenseInfo) license).getOrderId());
      SeatLimit seats = ((DetailedLicenseInfo) license).getSeats();
      // Unlimited seats give "unlimited" and seats managed by a license server give
      // "license-server"; otherwise the seat number itself is stored.
      putProperty("seat-count", seats.isUnlimited() ? "unlimited" : (seats.isManagedByLicenseServer() ? "license-server" : seats.getNumberOfSeats()));
    }
    // A remoting license reports its remote key as the IDE and skips the three local IDE config
    // values.
    if (license instanceof RemotingLicenseInfo) {
      putProperty("ide", ((RemotingLicenseInfo) license).getRemoteKey());
      putProperty("license-remoting", Boolean.TRUE);
    } else {
      putProperty("ide", ConfigProperties.getString("rebel.env.ide"));
      putProperty("ide-product", ConfigProperties.getString("rebel.env.ide.product"));
      putProperty("ide-version", ConfigProperties.getString("rebel.env.ide.version"));
    }
    putProperty("jrebel-version", StatisticsTrackMessage.class.getPackage().getSpecificationVersion());
    putProperty("jvm-version", System.getProperty("java.version"));
    putProperty("jvm-vendor", System.getProperty("java.vendor"));
    putProperty("os-name", System.getProperty("os.name"));
    putProperty("redeployDurationSeconds", String.valueOf(statistics.redeployLengthInSeconds()));
    putProperty("redeployCountLast365Days", String.valueOf(statistics.redeployCountLast365Days()));
    // Redeploy count times redeploy seconds, divided by 3600f in floating point; e.g. 120
    // redeploys of 90 s give 10800 / 3600 = "3.0" hours.
    putProperty("hoursSavedLast365Days", String.valueOf(statistics.redeployCountLast365Days() * statistics.redeployLengthInSeconds() / 3600f));
    putProperty("historyLengthInDays", String.valueOf(statistics.historyLengthInDays()));
    putProperty("redeployCountLast30Days", String.valueOf(statistics.redeployCountLast30Days()));
    putProperty("hoursSavedLast30Days", String.valueOf(statistics.redeployCountLast30Days() * statistics.redeployLengthInSeconds() / 3600f));
    putProperty("superClassChanged30Days", String.valueOf(statistics.superClassChanged30Days()));
    putProperty("superClassChanged365Days", String.valueOf(statistics.superClassChanged365Days()));
    putProperty("implementedInterfacesChanged30Days",
        String.valueOf(statistics.implementedInterfacesChanged30Days()));
    putProperty("implementedInterfacesChanged365Days",
        String.valueOf(statistics.implementedInterfacesChanged365Days()));
    putProperty("fieldAutoInitialized30Days", String.valueOf(statistics.fieldAutoInitialized30Days()));
    putProperty("fieldAutoInitialized365Days",
        String.valueOf(statistics.fieldAutoInitialized365Days()));
    putProperty("user-name", RebelConfig.getUserName());
    putProperty("license-type", license.getLicenseTypeName());
    putProperty("license-source", license.getSourceName());
    // A null expiry gives "perpetual"; otherwise the date is formatted to the second without a
    // time zone.
    putProperty("valid-until", String.valueOf(license.getValidUntil() == null ? "perpetual"
        : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(license.getValidUntil().getTime())));

    // Only the first recorded container is sent, with its first two entries going to app-server
    // and app-server-version; with no containers, both keys are left out.
    if (statistics.getUsedContainers().length>0) {
      putProperty("app-server", statistics.getUsedContainers()[0][0]);
      putProperty("app-server-version", statistics.getUsedContainers()[0][1]);
    }
  }

  @Override
  public MessageType getType() {
    return MessageType.TRACK;
  }
}
