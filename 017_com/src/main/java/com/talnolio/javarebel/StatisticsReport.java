/*
 * Fills the full usage record: license identity and seats, IDE or remote-license details, version
 * and JVM properties, redeploy statistics with derived hours saved, license type and term, and the
 * first used container. Fields that only exist for some licenses or states are left out rather
 * than sent empty. StatsReport and ConfiguredTypeReport build on this populate, while
 * StartupCountReport replaces it.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;

import org.zeroturnaround.javarebel.Statistics;
import org.zeroturnaround.javarebel.StatisticsFactory;

public abstract class StatisticsReport extends AbstractUserReport {

  /**
   * Cached StatisticsReport class, resolved on the first populate.
   */
  static Class pluginClass;

  public StatisticsReport(License session) {
    super(session);
  }

  protected void populate() {
    Statistics statistics = StatisticsFactory.getInstance();
    put("guid", InstallationGuid.getGuid());
    put("uid", (session.getIdentifier() != null ? session.getIdentifier() : "UNKNOWN"));
    // E-mail, order id and seats are read only for LicenseData2 licenses.
    if (session instanceof LicenseData2) {
      if (((LicenseData2)session).getEmail() != null) {
        put("email", ((LicenseData2)session).getEmail());
      }
      if (session.getRenewalId() != null) {
        put("order-id", session.getRenewalId());
      }
      LicenseSeats seats = ((LicenseData2)session).getSeats();
      // Seat value in order of priority: unlimited, then license-server, then the seat number as
      // returned.
      put("seat-count", seats.isUnlimited() ? "unlimited" : (seats.isManagedByLicenseServer() ? "license-server" : seats.getNumberOfSeats()));
    }
    if (session instanceof RemoteLicenseInfo) {
      // For a remote license, ide holds its format version and license-remoting is Boolean TRUE,
      // not the text true.
      put("ide", ((RemoteLicenseInfo)session).getFormatVersion());
      put("license-remoting", Boolean.TRUE);
    } else {
      put("ide", ConfigProperties.getString("rebel.env.ide"));
      put("ide-product", ConfigProperties.getString("rebel.env.ide.product"));
      put("ide-version", ConfigProperties.getString("rebel.env.ide.version"));
    }

    // own class, resolved once and cached
    Class cls = pluginClass;
    if (cls == null) {
      cls = new StatisticsReport[0].getClass().getComponentType();
      pluginClass = cls;
    }

    put("jrebel-version", cls.getPackage().getSpecificationVersion());
    put("jvm-version", System.getProperty("java.version"));
    put("jvm-vendor", System.getProperty("java.vendor"));
    put("os-name", System.getProperty("os.name"));
    put("redeployDurationSeconds", String.valueOf(statistics.redeployLengthInSeconds()));
    put("redeployCountLast365Days", String.valueOf(statistics.redeployCountLast365Days()));
    // Example: 120 redeploys of 90 seconds each give 10800 seconds, sent as 3.0 hours; the 3600f
    // divisor keeps the fraction.
    put("hoursSavedLast365Days", String.valueOf(statistics.redeployCountLast365Days() * statistics.redeployLengthInSeconds() / 3600f));
    put("historyLengthInDays", String.valueOf(statistics.historyLengthInDays()));
    put("redeployCountLast30Days", String.valueOf(statistics.redeployCountLast30Days()));
    put("hoursSavedLast30Days", String.valueOf(statistics.redeployCountLast30Days() * statistics.redeployLengthInSeconds() / 3600f));
    put("superClassChanged30Days", String.valueOf(statistics.superClassChanged30Days()));
    put("superClassChanged365Days", String.valueOf(statistics.superClassChanged365Days()));
    put("implementedInterfacesChanged30Days", String.valueOf(statistics.implementedInterfacesChanged30Days()));
    put("implementedInterfacesChanged365Days", String.valueOf(statistics.implementedInterfacesChanged365Days()));
    put("fieldAutoInitialized30Days", String.valueOf(statistics.fieldAutoInitialized30Days()));
    put("fieldAutoInitialized365Days", String.valueOf(statistics.fieldAutoInitialized365Days()));
    put("user-name", RebelEnvironment.getUserName());
    put("license-type", session.getTypeName());
    put("license-source", session.getSourceName());
    // perpetual when getValidFrom is null, otherwise the time from getValidFrom formatted as local
    // time.
    put("valid-until", String.valueOf(session.getValidFrom() == null ? "perpetual" : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(session.getValidFrom().getTime())));

    // Same flag and version as GriffinStatsReport.populate; the class is normally cached by this
    // point.
    if (GriffinStatsReport.griffinCoreUsed) {
      cls = pluginClass;
      if (cls == null) {
        cls = new StatisticsReport[0].getClass().getComponentType();
        pluginClass = cls;
      }
      put("griffinCoreUsed", cls.getPackage().getSpecificationVersion());
    }

    // Only the first container row is sent, with its first two entries used as the server and its
    // version.
    if (statistics.getUsedContainers().length > 0) {
      put("app-server", statistics.getUsedContainers()[0][0]);
      put("app-server-version", statistics.getUsedContainers()[0][1]);
    }
  }

  public MessageType getCategory() {
    return MessageType.TRACK;
  }
}
