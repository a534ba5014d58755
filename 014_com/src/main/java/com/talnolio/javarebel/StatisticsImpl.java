/*
 * Implements Statistics by reading counters from RedeployThread and RebelConfig and by keeping a
 * list of used containers. The list is stored as one string of entries separated by '|', each a
 * name optionally followed by a space and a version. reportUsedContainer adds to it through a
 * preference-store transaction, and getUsedContainers parses it back into name/version pairs.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Statistics;

public class StatisticsImpl implements Statistics{

	private static final Logger log = LoggerFactory.getLogger("Core-SDK");

	public float redeployLengthInSeconds() {
		return RebelConfig.getStatsTime();
	}

	public int historyLengthInDays() {
		return RedeployThread.getAddedMemberCount();
	}

	public int redeployCountLast30Days() {
		return RedeployThread.getMethodChangeCount();
	}

	public int redeployCountLast365Days() {
		return RedeployThread.getFieldChangeCount();
	}

	public void reportUsedContainer(final String container, final String version) {
	  // Blank names are rejected before anything is stored.
	  if (StringUtils.isBlank(container)) throw new IllegalArgumentException("Reported container name should bo non-blank string!");
	  final String formattedContainer = formatContainer(container, version);

    // The append runs inside the store's transaction, through UsedContainersUpdater.
    PreferenceStore.runTransaction(new UsedContainersUpdater(this, formattedContainer));
	}

  public String[][] getUsedContainers() {
    return parseContainers(LicenseStore.getUsedContainers());
  }

  public void clearUsedContainers() {
    LicenseStore.clearUsedContainers();
  }

  /**
   * e.g. ("C 2", "A 1|B") gives "A 1|B|C 2"; an entry equal after trimming leaves the string
   * unchanged, and blank existing text yields just the new entry.
   */
  static String appendContainer(String container, String containers) {
    if (StringUtils.isBlank(containers))
      return container;

    String[] arr = containers.trim().split("\\|");
    for (int i = 0; i < arr.length; i++) {
      if (arr[i].trim().equals(container.trim()))
        return containers;
    }

    return containers + "|" + container;
  }

  /**
   * e.g. "A 1|B" parses to {{"A","1"},{"B",null}}, and blank input gives an empty array.
   */
  private static String[][] parseContainers(String containers) {
    if (StringUtils.isBlank(containers))
      return new String[0][2];

    String[] arr = containers.trim().split("\\|");
    List<String[]> list = new ArrayList<String[]>();
    for (int i = 0; i < arr.length; i++) {
      String[] elementArr = arr[i].trim().split("\\ ");

      if (elementArr.length > 2) {
        log.error("Incorrect format of container string '" + containers + "': container info has multiple whitespaces");
      } else if (elementArr.length == 0) {
        log.error("Incorrect format of container string '" + containers + "': container info is a blank string");
        continue;
      }

        list.add(new String[] { elementArr[0], elementArr.length > 1 ? elementArr[1] : null });
    }

    return (String[][]) list.toArray(new String[list.size()][2]);
  }

  private static String formatContainer(String name, String version) {
    // Pipes and spaces become '_' so they cannot break the stored format; e.g. ("Tomcat Server", "
    // 9.0 ") becomes "Tomcat_Server 9.0", and a null or blank version gives the name alone.
    String string = name.replaceAll("[\\|\\ ]", "\\_");

    version = version == null ? null : version.trim().replaceAll("[\\|\\ ]", "\\_");
    if (StringUtils.isBlank(version))
      return string;

    return string + " " + version;
  }

	public void reportError(Throwable t, String context, String trace) {
	  Messaging.sendErrorReport(t, context, trace);
	}

	public int superClassChanged30Days() {
	  return RedeployThread.getSuperClassChangeCount();
  }

	public int superClassChanged365Days() {
	  return RedeployThread.getSuperClassChangeTotal();
  }

  public int implementedInterfacesChanged30Days() {
    return RedeployThread.getInterfaceChangeCount();
  }

  public int implementedInterfacesChanged365Days() {
    return RedeployThread.getInterfaceChangeTotal();
  }

  public int fieldAutoInitialized30Days() {
    return RedeployThread.getInitializerCount();
  }

  public int fieldAutoInitialized365Days() {
    return RedeployThread.getInitializerTotal();
  }
}
