/*
 * Serves redeploy counters from RedeployStats and RebelEnvironment, and keeps a list of used
 * containers in LicenseStore. That list is a single string of records separated by '|'. Each
 * record is a name, optionally followed by one space and a version. formatContainer builds a
 * record, appendContainer2 adds it unless an identical record is already present, and
 * parseContainers turns the stored string back into name/version pairs.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Statistics;

public class StatisticsImpl implements Statistics {

  private static final Logger log = LoggerFactory.getLogger("Core-SDK");

  public float redeployLengthInSeconds() {
    return RebelEnvironment.getStatsTime();
  }

  public int historyLengthInDays() {
    return RedeployStats.getSpanDays();
  }

  public int redeployCountLast30Days() {
    return RedeployStats.getRecentReloads();
  }

  public int redeployCountLast365Days() {
    return RedeployStats.getYearlyReloads();
  }

  public void reportUsedContainer(String containerName, String info) {
    if (!StringUtils.hasText(containerName)) {
      // Reporting a container requires a name that has text; the info may be null.
      throw new IllegalArgumentException("Reported container name should bo non-blank string!");
    }
    String containerString = formatContainer(containerName, info);
    // The stored preferences are updated through UsedContainersUpdater, which appends this record
    // to them.
    LicenseStore.importPreferences(new UsedContainersUpdater(this, containerString));
  }

  public String[][] getUsedContainers() {
    return parseContainers(LicenseStore.getUsedContainers());
  }

  public void clearUsedContainers() {
    LicenseStore.clearUsedContainers();
  }

  private static String appendContainer2(String container, String usedContainers) {
    // When nothing is stored yet, the new record becomes the whole string.
    if (!StringUtils.hasText(usedContainers)) {
      return container;
    }
    String[] splitContainers = usedContainers.trim().split("\\|");
    for (int i = 0; i < splitContainers.length; i++) {
      // The whole trimmed record is compared, so the same name with another version is still
      // added: appending "Tomcat 8" to "Tomcat 7" gives "Tomcat 7|Tomcat 8".
      if (splitContainers[i].trim().equals(container.trim())) {
        return usedContainers;
      }
    }
    return usedContainers + "|" + container;
  }

  private static String[][] parseContainers(String usedContainers) {
    if (!StringUtils.hasText(usedContainers)) {
      return new String[0][2];
    }
    String[] containers = usedContainers.trim().split("\\|");
    List containersList = new ArrayList(); // use list to skip incorrect records

    for (int i = 0; i < containers.length; i++) {
      // After formatContainer a record holds at most one space, so a well-formed record splits
      // into one or two tokens.
      String[] token = containers[i].trim().split("\\ ");
      if (token.length > 2) {
        log.error("Incorrect format of container string '" + usedContainers + "': container info has multiple whitespaces");
      } else if (token.length == 0) {
        log.error("Incorrect format of container string '" + usedContainers + "': container info is a blank string");
        continue;
      }
      // The version slot is null for a record with a name only.
      containersList.add(new String[] { token[0], token.length > 1 ? token[1] : null });
    }

    return (String[][]) containersList.toArray(new String[containersList.size()][2]);
  }

  private static String formatContainer(String name, String version) {
    // '|' and spaces become '_' so a value cannot break the record or field split. For example,
    // name "My Server" with info " 1.2 beta " yields "My_Server 1_2_beta".
    name = name.replaceAll("[\\|\\ ]", "\\_");
    version = version == null ? null : version.trim().replaceAll("[\\|\\ ]", "\\_");
    // A null or blank version leaves just the name, with no trailing space.
    return !StringUtils.hasText(version) ? name : name + " " + version;
  }

  public void reportError(Throwable throwable, String title, String message) {
    LicensingManager.getRuntime().sendErrorReport(throwable, title, message);
  }

  public int superClassChanged30Days() {
    return RedeployStats.getRecentSuperClassChanges();
  }

  public int superClassChanged365Days() {
    return RedeployStats.getYearlySuperClassChanges();
  }

  public int implementedInterfacesChanged30Days() {
    return RedeployStats.getRecentInterfaceChanges();
  }

  public int implementedInterfacesChanged365Days() {
    return RedeployStats.getYearlyInterfaceChanges();
  }

  public int fieldAutoInitialized30Days() {
    return RedeployStats.getRecentAutoFieldInits();
  }

  public int fieldAutoInitialized365Days() {
    return RedeployStats.getYearlyAutoFieldInits();
  }

  /**
   * Package-level access so that UsedContainersUpdater can reuse the append logic.
   */
  static String appendContainer(String container, String usedContainers) {
    return appendContainer2(container, usedContainers);
  }
}
