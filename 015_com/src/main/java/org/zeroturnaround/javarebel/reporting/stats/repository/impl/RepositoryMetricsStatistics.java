/*
 * Records JRebel usage statistics and answers questions about them. The statistics are counts of
 * startups, reloads and remote syncs, plus the maximum heap. They are stored in a
 * StatisticsRepositoryImpl backed by stats.bin inside the given directory. Every write method
 * updates common or per-day fields and then calls flush, so each event is committed to disk at
 * once. Read methods sum per-day counters by walking day ids back from today. Preferences from the
 * same directory supply the cloud platform and feed the listeners that initStatsListeners
 * registers on the shared StatisticsCollector.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import com.talnolio.javarebel.ConfigProperties;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.stats.DebuggerStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics.Daily;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

public class RepositoryMetricsStatistics implements MetricsStatistics {
  public static final String PREF_KEY_CLOUD_PLATFORM = "cloud_platform";

  static final Logger log = LoggerFactory.getLogger("Core-Stat");
  private static final String DATE_FORMAT = "yyyy-MM-dd";

  private final UsedContainerManager usedContainerManager;
  final StatisticsRepositoryImpl repository;
  /**
   * Per-module reload info kept only in memory; reach it through the synchronized getModuleInfo so
   * concurrent reloads do not create two entries for one module.
   */
  final Map<String, RepositoryMetricsStatistics$ModuleInfo> moduleInfos = new HashMap<String, RepositoryMetricsStatistics$ModuleInfo>();
  private final Preferences prefs;
  /**
   * Kept as a field because the same instance is both registered as a collector listener and
   * called directly by updateAppInfo.
   */
  private final RepositoryMetricsStatistics$AppSizeStatsListener appSizeStatsListener = new RepositoryMetricsStatistics$AppSizeStatsListener(this);
  private final StatisticsCollector collector;

  /**
   * The repository reads stats.bin right here if it exists, so construction does file I/O and may
   * wait for the file lock.
   */
  public RepositoryMetricsStatistics(File stats) {
    repository = new StatisticsRepositoryImpl(new File(stats, "stats.bin"));
    this.prefs = PreferencesFactory.getInstance(stats);
    this.collector = StatisticsCollectorFactory.getInstance();
    this.usedContainerManager = new UsedContainerManager(prefs);
  }

  @Override
  public StatisticsRepositoryImpl getStatisticsRepository() {
    return repository;
  }

  @Override
  public float getRedeployLengthInSeconds() {
    return ConfigProperties.getStatsTime();
  }

  @Override
  public int getRedeployCountLast30Days() {
    return getRedeployCountLastNDays(30);
  }

  @Override
  public int getRedeployCountLast365Days() {
    return getRedeployCountLastNDays(365);
  }

  /**
   * Sums RELOAD_COUNT for today and the n-1 days before it; days with no stored record count as 0.
   * For example, n = 30 with today's id 20000 covers ids 20000 down to 19971.
   */
  private int getRedeployCountLastNDays(int n) {
    int redeployCountForLastNDays = 0;
    long currentDay = StatisticsTime.getCurrentDayId();
    for (int i = 0; i < n; i++) {
      redeployCountForLastNDays += repository.getDailyField(currentDay - i, DailyFieldId.RELOAD_COUNT, 0);
    }
    return redeployCountForLastNDays;
  }

  @Override
  public int getRemoteSyncCountLast30Days() {
    return getRemoteSyncCountLastNDays(30);
  }

  @Override
  public int getRemoteSyncCountLast365Days() {
    return getRemoteSyncCountLastNDays(365);
  }

  private int getRemoteSyncCountLastNDays(int n) {
    int remoteSyncCountForNDays = 0;
    long currentDay = StatisticsTime.getCurrentDayId();
    for (int i = 0; i < n; i++) {
      remoteSyncCountForNDays += repository.getDailyField(currentDay - i, DailyFieldId.REMOTE_SYNC_COUNT, 0);
    }
    return remoteSyncCountForNDays;
  }

  @Override
  public void writeStartup() {
    repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.STARTUP_COUNT, 1);
    // maxMemory is in bytes and is divided by 1048576 to get MiB. The larger of this JVM's limit
    // and the value already stored for today is kept, so the day records the biggest heap seen
    // across startups.
    long max = Math.max(Runtime.getRuntime().maxMemory() / 1048576, repository.getDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, 0));
    repository.setDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, max);
    flush();
  }

  @Override
  public long getLastRedeployTime() {
    return repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
  }

  @Override
  public int getHistoryLengthInDays() {
    long timeDiff = getLastRedeployTime() - getFirstSavedRedeploy();
    // Whole days between the first and last redeploy, plus one so that a single day counts as 1.
    // For example, 36 hours apart gives 1 + 1 = 2.
    return (int) (timeDiff / (1000 * 60 * 60 * 24)) + 1;
  }

  @Override
  public long getFirstSavedRedeploy() {
    return repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
  }

  @Override
  public int getTurnaroundTime() {
    return ConfigProperties.getStatsTime();
  }

  @Override
  public long getTotalRedeployCount(long redeployStatsStarted) {
    // The lifetime total minus the reloads of the last `days` day ids, counting back from today. A
    // start date of today gives days = 0, so nothing is subtracted. A start date two days ago
    // subtracts today and yesterday. Future start dates are clamped to 0.
    int days = (int) (StatisticsTime.getCurrentDayId() - StatisticsTime.getDayIdFromUTCTime(redeployStatsStarted));
    if (days < 0) days = 0;
    return repository.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT) - getRedeployCountLastNDays(days);
  }

  @Override
  public long getTotalRemoteSyncCount(long redeployStatsStarted) {
    // Same calculation as getTotalRedeployCount, applied to remote syncs.
    int days = (int) (StatisticsTime.getCurrentDayId() - StatisticsTime.getDayIdFromUTCTime(redeployStatsStarted));
    if (days < 0) days = 0;
    return repository.getCommonField(CommonFieldId.TOTAL_RESYNC_COUNT) - getRemoteSyncCountLastNDays(days);
  }

  @Override
  public long getRedeployCountThisHeartbeatInterval() {
    return repository.getCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT);
  }

  @Override
  public void writeHeartbeat() {
    // Only the pending value is zeroed. At commit this is merged as a counter, so disk gets the
    // difference: base 5, local 0, disk 7 gives 7 + (0 - 5) = 2.
    repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 0);
    flush();
  }

  @Override
  public void writeReload(String[] modules) {
    // A null array still counts as one reload in the totals, but no module or TRACKED_RELOAD_COUNT
    // is updated.
    if (modules != null) {
      for (String m : modules) {
        getModuleInfo(m).addReload();
      }
      // Adds one per reloaded module, so a reload touching three modules adds 3 here but only 1 to
      // RELOAD_COUNT.
      repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.TRACKED_RELOAD_COUNT, modules.length);
    }
    repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.RELOAD_COUNT, 1);
    repository.incrementCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 1);
    repository.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 1);
    repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, Time.currentTimeMillis());
    // Zero marks the first-redeploy timestamp as unset, so it is written only once; the commit
    // merge also keeps the smallest non-zero value.
    if (repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP) == 0) {
      repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, Time.currentTimeMillis());
    }
    flush();
  }

  @Override
  public void writeRemoteSync() {
    repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1);
    repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.REMOTE_SYNC_COUNT, 1);
    repository.setCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP, Time.currentTimeMillis());
    flush();
  }

  @Override
  public void updateAppInfo() {
    appSizeStatsListener.updateAppInfo();
  }

  @Override
  public void clearUsedContainers() {
    usedContainerManager.clearUsedContainers();
  }

  @Override
  public UsedContainer[] getUsedContainers() {
    return usedContainerManager.getUsedContainers();
  }

  @Override
  public long getTimeToReadRedeployStats() {
    return repository.getLoadTimeInMillis();
  }

  @Override
  public String getCloudPlatform() {
    return prefs.get(PREF_KEY_CLOUD_PLATFORM);
  }

  @Override
  public List<Daily> getDailyStatistics(LocalDate startDate, LocalDate endDate) {
    return getDailyStatistics(startDate, endDate, false);
  }

  @Override
  public List<Daily> getDailyStatistics(LocalDate startDate, LocalDate endDate, boolean includeEmptyDays) {
    // Both bounds are required; there is no open-ended range.
    if (startDate == null || endDate == null) {
      throw new IllegalArgumentException();
    }

    long startDayId = StatisticsTime.getDayIdFromUTCTime(startDate.toMillis());
    long endDayId = StatisticsTime.getDayIdFromUTCTime(endDate.toMillis());
    List<Daily> statistics = new ArrayList<Daily>();

    // The end day is exclusive. For example, start day id 100 and end day id 103 yield days 100,
    // 101 and 102.
    for (long dayId = startDayId; dayId < endDayId; dayId++) {
      boolean dailyInfoExists = repository.isDailyInfoExists(dayId);
      if (dailyInfoExists) {
        statistics.add(new RepositoryMetricsStatistics$DailyImpl(this, dayId));
      } else if (includeEmptyDays && !dailyInfoExists) {
        statistics.add(new RepositoryMetricsStatistics$EmptyDailyImpl(dayId));
      }
    }

    return statistics;
  }

  @Override
  public void initStatsListeners() {
    // Each call adds a new set of listeners, so calling this twice would make every collected item
    // be counted twice.
    collector.addItemAddedListener(new RepositoryMetricsStatistics$PropertyStatsListener(this));
    collector.addItemAddedListener(new RepositoryMetricsStatistics$ServerStartedStatsListener(this));
    collector.addItemAddedListener(new RepositoryMetricsStatistics$ModuleDeployStatsListener(this));
    collector.addItemAddedListener(appSizeStatsListener);
    collector.addItemAddedListener(this.usedContainerManager.createListener());
    collector.addItemAddedListener(new DebuggerStatsListener(this.prefs));
    collector.addItemAddedListener(new JVMLanguageStatsListener(this.prefs));

  }

  /**
   * Creates the entry on first use; synchronized because the map is a plain HashMap.
   */
  final synchronized RepositoryMetricsStatistics$ModuleInfo getModuleInfo(String moduleName) {
    RepositoryMetricsStatistics$ModuleInfo moduleInfo = moduleInfos.get(moduleName);
    if (moduleInfo == null) {
      moduleInfo = new RepositoryMetricsStatistics$ModuleInfo();
      moduleInfos.put(moduleName, moduleInfo);
    }
    return moduleInfo;
  }

  /**
   * Persists all pending changes. A false result from commit, such as when the file is locked, is
   * ignored here and the changes stay pending for the next flush.
   */
  final void flush() {
    repository.commit();
  }

  /**
   * Returns a fresh formatter on each call because SimpleDateFormat instances are not thread-safe.
   * Its zone is set to Time.timeZone(), so dates follow the same zone as the rest of reporting.
   */
  DateFormat getDateFormat() {
    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
    dateFormat.setTimeZone(Time.timeZone());
    return dateFormat;
  }
}
