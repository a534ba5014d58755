/*
 * Exposes redeploy and container-usage statistics through a RedeployStats held in one volatile
 * field, which enableStatistics creates and replaces. Most getters and write methods call that
 * object directly, so they need enableStatistics to have run first. getFirstSavedRedeploy,
 * reportUsedContainer, clearUsedContainers and getUsedContainers test the field for null and
 * return early instead. Used containers are kept in the preferences store under the stats base
 * directory as one string of '|'-separated entries, newest first. Each entry is a container name,
 * optionally followed by one space and its details.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.ConfigProperties;
import com.talnolio.javarebel.StringUtils;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.MetricsStatistics;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesOperation;

public class MetricsStatisticsImpl implements MetricsStatistics {

  private static final Logger log = LoggerFactory.getLogger("Core-Stat");

  private static final String PREF_KEY_USED_CONTAINERS = "used_containers";

  /**
   * Volatile reference to redeployStats.
   */
  private volatile RedeployStats redeployStats = null;
  
  /**
   * Each call builds a fresh RedeployStats, which reads that directory's history; a null value
   * means no startup line is written and no listeners are registered.
   */
  public void enableStatistics(File dir, Boolean value) {
    this.redeployStats = new RedeployStats(dir, value);
  }
  
  public boolean isEnabled() {
    return redeployStats != null;
  }
  
	/**
	 * Returns the configured statistics time from getTurnaroundTime, widened to float; nothing
	 * here measures a redeploy.
	 */
	public float getRedeployLengthInSeconds() {
		return getTurnaroundTime();
	}
	
	public int getRedeployCountLast30Days() {
		return redeployStats.getRedeployCountLast30Days();
	}
	
	public int getRedeployCountLast365Days() {
		return redeployStats.getRedeployCountLast365Days();
	}	

	public long getLastRedeployTime() {
		return redeployStats.getLastRedeployTime();
	}
	
	public int getHistoryLengthInDays() {
		return redeployStats.getHistoryLengthInDays();
	}

	public long getFirstSavedRedeploy() {
	  if (redeployStats == null) { // Not enabled!
	    return 0;
	  }
		return redeployStats.getFirstSavedRedeploy();
	}


	public int getTurnaroundTime() {
		return ConfigProperties.getStatsTime();
	}

	public long getTotalRedeployCount() {
		return redeployStats.getTotalRedeployCount();
	}

	public long getRedeployCountThisHeartbeatInterval() {
		return redeployStats.getRedeployCountThisHeartbeatInterval();
	}

	public void writeHeartbeat() {
		redeployStats.writeHeartbeat();
	}

	/**
	 * The bare timestamp goes to the long history and counts as a redeploy even when
	 * classNamesToReload is null; only a non-null array adds a daily reload line.
	 */
	public void writeReload(String[] classNamesToReload) {
		redeployStats.writeLastModified();
		if (classNamesToReload!=null) {
			redeployStats.writeReloadLine(classNamesToReload);
		}
	}

	public void updateAppInfo() {
		redeployStats.updateAppInfo();
	}
	
	/**
	 * @param container name of container which is being used, to be saved in persistent preferences
	 * @param details any additional details about container
	 */
	public void reportUsedContainer(final String container, final String details) {
	  
	  if (redeployStats == null) { // Not enabled!
	    return;
	  }
		
	  // Checked after the enabled test, so a blank name passes silently while statistics are off.
	  if (isBlank(container)) {
	    throw new IllegalArgumentException("Reported container name should bo non-blank string!");
	  }
	  
	  final String containerInfo = composeContainerInfoStr(container, details);

		PreferencesOperation operation = new PreferencesOperation() {

      public void execute(PreferencesMap prefs) {
        String containerStr = prefs.get(PREF_KEY_USED_CONTAINERS);
        containerStr = composeContainersStr(containerInfo, containerStr);
        prefs.put(PREF_KEY_USED_CONTAINERS, containerStr);
      }     
    };
    PreferencesFactory.getInstance(redeployStats.getBaseDir()).run(operation);
	}
	
	/**
	 * Both parts go through replaceChars with space and pipe as search characters, because
	 * getUsedContainers splits entries on '|' and name from details on ' '. So ("srv", "v2") gives
	 * "srv v2", and ("srv", null) gives "srv".
	 */
	private String composeContainerInfoStr(String container, String details){
    container = StringUtils.replaceChars(container, " |", "__");
    details = details == null ? null : StringUtils.replaceChars(details, " |", "__");
    return isBlank(details) ? 
        container : 
          new StringBuffer().append(container).append(" ").append(details).toString();
	}
	
	/**
	 * Appends container to the beginning of existing containers string.
	 * If container is already there - removes its later entry.
	 */
	private String composeContainersStr(String newContainer, String existingContainers){
	  // Example: new "a x" with existing "b|a x|c" gives the ordered set a x, b, c and returns "a
	  // x|b|c", because the LinkedHashSet keeps insertion order and drops the later duplicate.
	  newContainer = newContainer.trim();
	  if (isBlank(existingContainers) || existingContainers.equals(newContainer)) {
	    return newContainer;
	  }
	  Set<String> containers = new LinkedHashSet<String>();
	  containers.add(newContainer);
    for (String splits : existingContainers.trim().split("\\|")) {
      containers.add(splits.trim());
    }
    StringBuffer buf = new StringBuffer();
    for (String c : containers) {
      buf.append(c);
      buf.append('|');
    }
    buf.setLength(buf.length() - 1);
    return buf.toString();
	}
  
	public void clearUsedContainers() {
		if (redeployStats != null) { // Enabled
      PreferencesFactory.getInstance(redeployStats.getBaseDir()).remove(PREF_KEY_USED_CONTAINERS);
    }
	}
	
	/**
	 * Returns one two-element row per stored entry, holding the name and then the details or null.
	 * For example "a x|b" gives {{"a","x"},{"b",null}}.
	 */
	public String[][] getUsedContainers() {
	  if (redeployStats == null) { // Not enabled!
	    return new String[0][2];
	  }
    String containerStr = PreferencesFactory.getInstance(redeployStats.getBaseDir()).get(PREF_KEY_USED_CONTAINERS);
    if (isBlank(containerStr)) {
      return new String[0][2];
    }
    // Split in case there are several pipe separated container descriptions.
    String[] containerSeries = containerStr.trim().split("\\|");
    List<String[]> containerDetails = new ArrayList<String[]>();
    for (int i = 0; i < containerSeries.length; i++) {
      // Now split container and container details both of which are space separated.
      String[] split = containerSeries[i].trim().split(" ");
      // A segment with more than two space-separated tokens is logged but still kept, using its
      // first two tokens.
      if(split.length > 2){
        log.error(new StringBuffer().append("Incorrect format of container string '").append(containerStr)
            .append("': container info has multiple whitespaces").toString());
      } else if(split.length == 0){
        log.error(new StringBuffer().append("Incorrect format of container string '").append(containerStr)
            .append("': container info is a blank string").toString());
        continue;
      }
      String[] info = new String[2];
      // We assume that this container string was put in preferences by JRebel and thus it's
      // not empty and should contain at least container!
      info[0] = split[0];
      // In some cases container may be reported with some details, in others not.
      info[1] = split.length > 1 ? split[1] : null;
      containerDetails.add(info);
    }
    return(String[][]) containerDetails.toArray(new String[containerDetails.size()][2]);
  }
  
  private boolean isBlank(String s) {
    return s == null || s.trim().length() == 0;
  }
	  
	public List getDailyStatistics(String since) {
		return redeployStats.getDailyStats().getDailyStatsSince(since);
	}
}
