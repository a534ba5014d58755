/*
 * Implements MetricsStatistics for one base directory, mostly by delegating to a RedeployStats for
 * that directory. Used-container data comes from a UsedContainerManager backed by the directory's
 * Preferences. initStatsListeners registers that manager's listener alongside debugger, Spring and
 * JVM-language listeners that share the same preferences. Reload and remote-sync events are
 * written through RedeployStats, and the count and daily-statistics queries read them back from
 * it.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.javarebel.do_;

import java.io.File;
import java.util.List;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

public class MetricsStatisticsImpl implements MetricsStatistics {

  private static final String PREF_KEY_USED_CONTAINERS = "used_containers";

  private final UsedContainerManager usedContainerManager;
  private final RedeployStats redeployStats;
  private final Preferences prefs;

  /**
   * Delegates with grouped set to true.
   */
  public MetricsStatisticsImpl(File baseDir) {
    this(baseDir, true);
  }

  public MetricsStatisticsImpl(File baseDir, boolean grouped) {
    // Obtained once and shared by the container manager and by each listener created in
    // initStatsListeners.
    prefs = PreferencesFactory.getInstance(baseDir);

    usedContainerManager = new UsedContainerManager(prefs);
    redeployStats = new RedeployStats(baseDir, grouped);
  }

  @Override
  public void initStatsListeners() {
    // New listener instances are created on every call.
    redeployStats.initStatsListeners(
        usedContainerManager.createListener(),
        new DebuggerStatsListener(prefs),
        new SpringStatsListener(prefs),
        new JVMLanguageStatsListener(prefs)
    );
  }

  @Override
  public float getRedeployLengthInSeconds() {
    // Returns the same value as getTurnaroundTime, widened from int to float.
    return getTurnaroundTime();
  }

  @Override
  public int getRedeployCountLast30Days() {
    return redeployStats.getRedeployCountLast30Days();
  }

  @Override
  public int getRedeployCountLast365Days() {
    return redeployStats.getRedeployCountLast365Days();
  }

  @Override
  public int getRemoteSyncCountLast30Days() {
    return redeployStats.getRemoteSyncCountLast30Days();
  }

  @Override
  public int getRemoteSyncCountLast365Days() {
    return redeployStats.getRemoteSyncCountLast365Days();
  }

  @Override
  public void writeStartup(boolean isLicenseFlush) {
    redeployStats.writeStartup(isLicenseFlush);
  }

  @Override
  public long getLastRedeployTime() {
    return redeployStats.getLastRedeployTime();
  }

  @Override
  public int getHistoryLengthInDays() {
    return redeployStats.getHistoryLengthInDays();
  }

  @Override
  public long getFirstSavedRedeploy() {
    return redeployStats.getFirstSavedRedeploy();
  }

  @Override
  public int getTurnaroundTime() {
    return do_.a_2();
  }

  @Override
  public long getTotalRedeployCount(long dailyMillisTimestamp) {
    return redeployStats.getTotalRedeployCount(dailyMillisTimestamp);
  }

  @Override
  public long getTotalRemoteSyncCount(long dailyMillisTimestamp) {
    return redeployStats.getTotalRemoteSyncCount(dailyMillisTimestamp);
  }

  @Override
  public long getTimeToReadRedeployStats() {
    return redeployStats.getTimeToReadRedeployStats();
  }

  @Override
  public long getRedeployCountThisHeartbeatInterval() {
    return redeployStats.getRedeployCountThisHeartbeatInterval();
  }

  @Override
  public void writeHeartbeat() {
    redeployStats.writeHeartbeat();
  }

  @Override
  public void writeReload(String[] classesAndJars, boolean changed) {
    // The reload time is recorded even when classesAndJars is null; the reload line is written
    // only when a list is supplied.
    redeployStats.writeAndRegisterReloadTime(changed);
    if (classesAndJars != null) {
      redeployStats.writeReloadLine(classesAndJars);
    }
  }

  @Override
  public void writeRemoteSync() {
    redeployStats.writeAndRegisterRemoteSync();
  }

  @Override
  public void updateAppInfo() {
    redeployStats.updateAppInfo();
  }

  @Override
  public void clearUsedContainers() {
    // Fetches the Preferences again for the RedeployStats base directory and removes the
    // "used_containers" entry, while getUsedContainers reads through usedContainerManager.
    PreferencesFactory.getInstance(redeployStats.getBaseDir()).remove(PREF_KEY_USED_CONTAINERS);
  }

  @Override
  public String[][] getUsedContainers() {
    return usedContainerManager.getUsedContainers();
  }

  @Override
  public List<MetricsStatistics$Daily> getDailyStatistics(String date, long sinceMs) {
    // The date and sinceMs are passed unchanged to the daily stats store held by RedeployStats.
    return redeployStats.getDailyStats().getDailyStatsSince(date, sinceMs);
  }
}
