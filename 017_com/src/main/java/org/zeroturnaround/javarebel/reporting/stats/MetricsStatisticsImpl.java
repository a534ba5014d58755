/*
 * A facade over the statistics kept in one directory. The constructor loads a Preferences for that
 * directory, builds a UsedContainerManager on it, and creates a RedeployStats, which reads the
 * existing stat files at once. Nearly every query and write is passed straight to RedeployStats.
 * initStatsListeners must be called before collector events are turned into stat lines.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.ar;

import java.io.File;
import java.util.List;

import org.zeroturnaround.javarebel.StatisticsCollector$ItemAddedListener;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

public class MetricsStatisticsImpl implements MetricsStatistics {

  private static final String PREF_KEY_USED_CONTAINERS = "used_containers";
  
  private final UsedContainerManager usedContainerManager;
  private final RedeployStats redeployStats;
  private final Preferences prefs;

  public MetricsStatisticsImpl(final File statisticsDirectory) {
	  this(statisticsDirectory, true);
  }
  
  /**
   * registerStats becomes the writing flag of RedeployStats: when false, the in-memory counters
   * still change but no line is appended to disk.
   */
  public MetricsStatisticsImpl(final File statisticsDirectory, boolean registerStats) {    
    prefs = PreferencesFactory.getInstance(statisticsDirectory);
    usedContainerManager = new UsedContainerManager(prefs);
    // Throws IllegalStateException when the directory is missing, and does the file reading whose
    // duration getTimeToReadRedeployStats reports.
    redeployStats = new RedeployStats(statisticsDirectory, registerStats);
  }
  
  public void initStatsListeners() {
    // RedeployStats registers its own four listeners first and then these four; the container,
    // debugger, Spring and JVM-language listeners all share prefs.
    redeployStats.initStatsListeners(new StatisticsCollector$ItemAddedListener[] {
        usedContainerManager.createListener(),
        new DebuggerStatsListener(prefs),
        new SpringStatsListener(prefs),
        new JVMLanguageStatsListener(prefs),
    });
  }
  
  public float getRedeployLengthInSeconds() {
    // Returns the same value as getTurnaroundTime, widened from int to float with no unit
    // conversion.
    return getTurnaroundTime();
  }

  public int getRedeployCountLast30Days() {
    return redeployStats.getRedeployCountLast30Days();
  }

  public int getRedeployCountLast365Days() {
    return redeployStats.getRedeployCountLast365Days();
  }

  public int getRemoteSyncCountLast30Days() {
    return redeployStats.getRemoteSyncCountLast30Days();
  }

  public int getRemoteSyncCountLast365Days() {
    return redeployStats.getRemoteSyncCountLast365Days();
  }

  public void writeStartup(boolean isLegacy) {
    redeployStats.writeStartup(isLegacy);
  }

  public long getLastRedeployTime() {
    return redeployStats.getLastRedeployTime();
  }

  public int getHistoryLengthInDays() {
    return redeployStats.getHistoryLengthInDays();
  }

  public long getFirstSavedRedeploy() {
    return redeployStats.getFirstSavedRedeploy();
  }

  // turnaround time as tracked by the core agent
  public int getTurnaroundTime() {
    return ar.a();
  }

  public long getTotalRedeployCount(long millis) {
    return redeployStats.getTotalRedeployCount(millis);
  }

  public long getTotalRemoteSyncCount(long millis) {
    return redeployStats.getTotalRemoteSyncCount(millis);
  }

  public long getTimeToReadRedeployStats() {
    return redeployStats.getTimeToReadRedeployStats();
  }

  public long getRedeployCountThisHeartbeatInterval() {
    return redeployStats.getRedeployCountThisHeartbeatInterval();
  }

  public void writeHeartbeat() {
    redeployStats.writeHeartbeat();
  }

  public void writeReload(String[] infoParts, boolean isNew) {
    // The reload time is always recorded, as CURRENT when isNew is true and LEGACY otherwise; the
    // detail line is written only when infoParts is non-null.
    redeployStats.writeAndRegisterReloadTime(isNew);
    if (infoParts != null) {
      redeployStats.writeReloadLine(infoParts);
    }
  }
  
  public void writeRemoteSync() {
    redeployStats.writeAndRegisterRemoteSync();
  }
  
  public void updateAppInfo() {
    redeployStats.updateAppInfo();
  }

  public void clearUsedContainers() {
    // Fetches preferences for the RedeployStats base directory, which is the directory the
    // constructor used, and removes the stored used-container entry.
    PreferencesFactory.getInstance(redeployStats.getBaseDir()).remove(PREF_KEY_USED_CONTAINERS);
  }

  public String[][] getUsedContainers() {
    return usedContainerManager.getUsedContainers();
  }
  
  public List getDailyStatistics(String type, long since) {
    return redeployStats.getDailyStats().getDailyStatsSince(type, since);
  }
}
