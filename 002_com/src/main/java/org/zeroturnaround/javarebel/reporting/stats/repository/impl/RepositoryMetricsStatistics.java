/*
 * Records and reads usage statistics kept in a binary repository file named stats.bin in the
 * metadata directory, along with a preferences store from the same directory. Write methods update
 * per-day fields keyed by day id and common running fields, then commit through flush. Read
 * methods either return common fields directly or sum a daily field over a window of day ids
 * ending today. initStatsListeners registers listeners with the shared collector, each given this
 * instance or its preferences, directly or through the container manager, so collected items feed
 * the same stores.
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
import org.zeroturnaround.javarebel.reporting.stats.UsedContainer;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;

public class RepositoryMetricsStatistics implements MetricsStatistics {

  public static final String PREF_KEY_CLOUD_PLATFORM = "cloud_platform";

  static final Logger log = LoggerFactory.getLogger("Core-Stat");
  private static final String DATE_FORMAT = "yyyy-MM-dd"; // ISO 8601


  final StatisticsRepositoryImpl repository;
  /**
   * Per-class reload tracking filled by writeReload; it is kept only in memory, since flush
   * commits just the repository.
   */
  final Map<String, ModuleInfo> moduleInfos = new HashMap<String, ModuleInfo>();
  private final UsedContainerManager usedContainerManager;

  private final Preferences prefs;
  /**
   * Kept as a field because the same listener is registered in initStatsListeners and is also
   * driven directly by updateAppInfo.
   */
  private final AppSizeStatsListener appSizeStatsListener = new AppSizeStatsListener(this);
  private final StatisticsCollector collector;

  public RepositoryMetricsStatistics(File metadataDir) {
    this.repository = new StatisticsRepositoryImpl(new File(metadataDir, "stats.bin"));
    this.prefs = PreferencesFactory.getInstance(metadataDir);
    this.collector = StatisticsCollectorFactory.getInstance();
    usedContainerManager = new UsedContainerManager(prefs);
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
   * Adds RELOAD_COUNT over N consecutive day ids ending with today, so N = 30 covers today-29
   * through today; days with no stored value count as 0, and N = 0 gives 0.
   */
  private int getRedeployCountLastNDays(int N) {
    int result = 0;

    long dayId = StatisticsTime.getCurrentDayId();
    for (int i = 0; i < N; i++) {
      result += repository.getDailyField(dayId - i, DailyFieldId.RELOAD_COUNT, 0);
    }

    return result;
  }

  @Override
  public int getRemoteSyncCountLast30Days() {
    return getRemoteSyncCountLastNDays(30);
  }

  @Override
  public int getRemoteSyncCountLast365Days() {
    return getRemoteSyncCountLastNDays(365);
  }

  /**
   * Uses the same window as getRedeployCountLastNDays but sums REMOTE_SYNC_COUNT.
   */
  private int getRemoteSyncCountLastNDays(int N) {
    int result = 0;

    long dayId = StatisticsTime.getCurrentDayId();
    for (int i = 0; i < N; i++) {
      result += repository.getDailyField(dayId - i, DailyFieldId.REMOTE_SYNC_COUNT, 0);
    }

    return result;
  }

  @Override
  public void writeStartup() {
    repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.STARTUP_COUNT, 1);
    // The heap limit in bytes is converted to MiB and compared with today's stored value, so
    // several startups on one day keep the largest; a stored 512 and a current 1024 store 1024.
    long maxHeapMB = Math.max(Runtime.getRuntime().maxMemory() / 1048576L,
        repository.getDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, 0));
    repository.setDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, maxHeapMB);
    flush();
  }

  @Override
  public long getLastRedeployTime() {
    return repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
  }

  @Override
  public int getHistoryLengthInDays() {
    // Divides the millisecond span between the first and last redeploy into whole days and adds
    // one, so both on one day gives 1; a span of 90,000,000 ms gives 1 + 1 = 2.
    return (int) ((getLastRedeployTime() - getFirstSavedRedeploy()) / 86400000L) + 1;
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
  public long getTotalRedeployCount(long sinceTime) {
    // Counts the day ids from sinceTime's day up to today and clamps the count to 0 when sinceTime
    // lies in the future. The reloads of that many most recent days are then taken off the running
    // total. With sinceTime three days back, today and the two days before are removed, and the
    // since day itself stays in the result.
    int dayId = (int) (StatisticsTime.getCurrentDayId() - StatisticsTime.getDayIdFromUTCTime(sinceTime));
    if (dayId < 0) {
      dayId = 0;
    }
    return repository.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT) - getRedeployCountLastNDays(dayId);
  }

  @Override
  public long getTotalRemoteSyncCount(long sinceTime) {
    int dayId = (int) (StatisticsTime.getCurrentDayId() - StatisticsTime.getDayIdFromUTCTime(sinceTime));
    if (dayId < 0) {
      dayId = 0;
    }
    // Applies the same computation as getTotalRedeployCount to the remote-sync totals.
    return repository.getCommonField(CommonFieldId.TOTAL_RESYNC_COUNT) - getRemoteSyncCountLastNDays(dayId);
  }

  @Override
  public long getRedeployCountThisHeartbeatInterval() {
    return repository.getCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT);
  }

  @Override
  public void writeHeartbeat() {
    // Zeroes the per-heartbeat reload counter and commits at once, so the next interval starts
    // from 0.
    repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 0);
    flush();
  }

  @Override
  public void writeReload(String[] modifiedClasses) {
    // A null array skips per-class tracking, but the reload itself is still counted below.
    // TRACKED_RELOAD_COUNT grows by the array length, so a class listed twice counts twice.
    if (modifiedClasses != null) {
      for (String clazz : modifiedClasses) {
        ModuleInfo moduleInfo = getModuleInfo(clazz);
        moduleInfo.addReload();
      }
      repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.TRACKED_RELOAD_COUNT,
          modifiedClasses.length);
    }

    repository.incrementDailyField(StatisticsTime.getCurrentDayId(), DailyFieldId.RELOAD_COUNT, 1);
    repository.incrementCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 1);
    repository.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 1);
    repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, Time.currentTimeMillis());
    // The first timestamp is written only while it is still 0, so it keeps the time of the
    // earliest recorded reload.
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
  public List<MetricsStatistics.Daily> getDailyStatistics(LocalDate from, LocalDate to) {
    return getDailyStatistics(from, to, false);
  }

  @Override
  public List<Daily> getDailyStatistics(LocalDate from, LocalDate to, boolean withEmptyDays) {
    // Both bounds are required; a null for either gives IllegalArgumentException.
    if (from == null || to == null) {
      throw new IllegalArgumentException();
    }

    long dayIdFrom = StatisticsTime.getDayIdFromUTCTime(from.toMillis());
    long dayIdTo = StatisticsTime.getDayIdFromUTCTime(to.toMillis());

    List<Daily> result = new ArrayList<Daily>();
    boolean hasDailyInfo;
    // The range is half-open and excludes the day of to, so equal dates return an empty list and
    // Monday to Wednesday yields Monday and Tuesday. Days without stored data appear as
    // EmptyDailyImpl only when withEmptyDays is set.
    for (long dayId = dayIdFrom; dayId < dayIdTo; dayId++) {
      hasDailyInfo = repository.isDailyInfoExists(dayId);
      if (hasDailyInfo) {
        result.add(new DailyImpl(this, dayId));
      } else if (withEmptyDays && !hasDailyInfo) {
        result.add(new EmptyDailyImpl(dayId));
      }
    }

    return result;
  }

  @Override
  public void initStatsListeners() {
    collector.addItemAddedListener(new PropertyStatsListener(this));
    collector.addItemAddedListener(new ServerStartedStatsListener(this));
    collector.addItemAddedListener(new ModuleDeployStatsListener(this));
    collector.addItemAddedListener(appSizeStatsListener);
    collector.addItemAddedListener(usedContainerManager.createListener());
    collector.addItemAddedListener(new DebuggerStatsListener(prefs));
    collector.addItemAddedListener(new JVMLanguageStatsListener(prefs));
  }


  /**
   * Synchronized so that concurrent reloads of the same class share one ModuleInfo instead of each
   * creating its own.
   */
  final synchronized ModuleInfo getModuleInfo(String classFile) {
    ModuleInfo moduleInfo = moduleInfos.get(classFile);
    if (moduleInfo == null) {
      moduleInfo = new ModuleInfo();
      moduleInfos.put(classFile, moduleInfo);
    }
    return moduleInfo;
  }

  /**
   * Every write method ends here and commits the repository changes; preferences and moduleInfos
   * are not part of this commit.
   */
  final void flush() {
    repository.commit();
  }

  /**
   * Builds a new formatter on each call, with the US locale and the shared time zone, because
   * SimpleDateFormat holds mutable state and one instance must not be shared across threads.
   */
  DateFormat getDateFormat() {
    SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, java.util.Locale.US);
    format.setTimeZone(Time.timeZone());
    return format;
  }
}
