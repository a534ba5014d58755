/*
 * Implements MetricsStatistics on a StatisticsRepository that holds per-day fields keyed by day id
 * alongside running common fields. Each write method increments or sets fields and then commits
 * through flush, while the listeners registered by initStatsListeners write into the same
 * repository for their events. Module and restart load counts live only in the in-memory
 * moduleInfos map, shared with those listeners and DailyImpl. getDailyStatistics hands out
 * DailyImpl views that read the repository whenever they are asked.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import com.talnolio.javarebel.aw;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.stats.DebuggerStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class RepositoryMetricsStatistics implements MetricsStatistics {

  private final static boolean METRICS_TEST_HACK = aw.a("rebel.test.metrics", false);

  final static Logger log = LoggerFactory.getLogger("Core-Stat");

  private static final int MAX_REPORTED_DAYS = 7;
  private static final String DATE_FORMAT = "yyyy-MM-dd";

  final StatisticsRepository repository;

  /**
   * Keys are module names with colons turned to underscores, class names from writeReload, or null
   * for server restarts; entries are created by getModuleInfo.
   */
  final Map moduleInfos = new HashMap();

  private final UsedContainerManager usedContainerManager;

  private final Preferences prefs;

  /**
   * One instance is both registered as a listener and polled by updateAppInfo, so each polled pass
   * sees the counts its events gathered.
   */
  private final AppSizeStatsListener appSizeStatsListener = new AppSizeStatsListener(this);

  final StatisticsTime time;

  public RepositoryMetricsStatistics(File configFile, StatisticsRepository repository, StatisticsTime time) {
    this.repository = repository;
    this.prefs = PreferencesFactory.getInstance(configFile);
    this.usedContainerManager = new UsedContainerManager(prefs);
    this.time = time;
  }

  public float getRedeployLengthInSeconds() {
    return aw.a_2();
  }

  public int getRedeployCountLast30Days() {
    return getRedeployCountLastNDays(30);
  }

  public int getRedeployCountLast365Days() {
    return getRedeployCountLastNDays(365);
  }

  /**
   * Sums RELOAD_COUNT for today and the days-1 days before it; days of 0 or less gives 0. Example:
   * days 3 covers today, yesterday and the day before.
   */
  private int getRedeployCountLastNDays(int days) {
    int sum = 0;
    long dayId = time.getCurrentDayId();
    for (int i = 0; i < days; i++) {
      final long value = repository.getDailyField(dayId - i, DailyFieldId.RELOAD_COUNT, 0);
      sum += value;
    }
    return sum;
  }

  public int getRemoteSyncCountLast30Days() {
    return getRemoteSyncCountLastNDays(30);
  }

  public int getRemoteSyncCountLast365Days() {
    return getRemoteSyncCountLastNDays(365);
  }

  private int getRemoteSyncCountLastNDays(int days) {
    int sum = 0;
    long dayId = time.getCurrentDayId();
    for (int i = 0; i < days; i++) {
      final long value = repository.getDailyField(dayId - i, DailyFieldId.REMOTE_SYNC_COUNT, 0);
      sum += value;
    }
    return sum;
  }

  public void writeStartup(boolean passedStartup) {
    repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.STARTUP_COUNT, 1);
    // Heap limit in MB (1048576 bytes each); keeping the larger of it and the stored value means
    // the day's MAX_HEAP_SIZE never shrinks.
    long maxHeapSizeMb = Math.max(Runtime.getRuntime().maxMemory() / 1048576L,
                                  repository.getDailyField(time.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, 0));
    repository.setDailyField(time.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, maxHeapSizeMb);
    flush();
  }

  public long getLastRedeployTime() {
    return repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
  }

  public int getHistoryLengthInDays() {
    long firstTime = getFirstSavedRedeploy();
    long lastRedeployTime = getLastRedeployTime();
    // Whole days between the first and last redeploy, plus one. Example: 36 hours apart gives 1 +
    // 1 = 2, and with neither timestamp set the result is 1.
    return (int) ((lastRedeployTime - firstTime) / (24 * 3600 * 1000)) + 1;
  }

  public long getFirstSavedRedeploy() {
    return repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
  }

  public int getTurnaroundTime() {
    return aw.a_2();
  }

  public long getTotalRedeployCount(long sinceTimestamp) {
    // Day distance from sinceTimestamp to today; a future timestamp is clamped to 0, so nothing is
    // subtracted.
    int offset = (int) (time.getCurrentDayId() - time.getDayIdFromUTCTime(sinceTimestamp));
    if (offset < 0) offset = 0;
    long totalReloadCount = repository.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT);
    long last30daysReloadCount = getRedeployCountLastNDays(offset);
    // Running total minus the reloads stored for the last offset days, today included. Example:
    // offset 3 subtracts today and the two days before.
    return totalReloadCount - last30daysReloadCount;
  }

  public long getTotalRemoteSyncCount(long sinceTimestamp) {
    int offset = (int) (time.getCurrentDayId() - time.getDayIdFromUTCTime(sinceTimestamp));
    if (offset < 0) offset = 0;
    long syncCount = repository.getCommonField(CommonFieldId.TOTAL_RESYNC_COUNT);
    long last30daysSyncCount = getRemoteSyncCountLastNDays(offset);
    return syncCount - last30daysSyncCount;
  }

  public long getRedeployCountThisHeartbeatInterval() {
    return repository.getCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT);
  }

  public void writeHeartbeat() {
    // Resets the counter that writeReload increments, so getRedeployCountThisHeartbeatInterval
    // starts again from 0.
    repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 0);
    flush();
  }

  public void writeReload(String[] trackedClassNames, boolean passedStartup) {
    if (trackedClassNames != null) {
      // Each tracked class gets its own ModuleInfo entry, created on first use by getModuleInfo.
      for (String className : trackedClassNames) {
        ModuleInfo moduleInfo = getModuleInfo(className);
        moduleInfo.addReload();
      }
      repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.TRACKED_RELOAD_COUNT, trackedClassNames.length);
    }
    repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.RELOAD_COUNT, 1);
    repository.incrementCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 1);
    repository.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 1);
    repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, time.getCurrentTimestamp());
    // Set only by the first reload recorded while the stored value is still 0;
    // getHistoryLengthInDays counts from it.
    if (repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP) == 0L) {
      repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, time.getCurrentTimestamp());
    }
    flush();
  }

  public void writeRemoteSync() {
    repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1);
    repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.REMOTE_SYNC_COUNT, 1);
    flush();
  }

  public void updateAppInfo() {
    appSizeStatsListener.updateAppInfo();
  }

  /*==========================================================
   * Used containers
   *========================================================*/

  public void clearUsedContainers() {
    usedContainerManager.clearUsedContainers();
  }

  public String[][] getUsedContainers() {
    return usedContainerManager.getUsedContainers();
  }

  public long getTimeToReadRedeployStats() {
    return repository.getLoadTimeInMillis();
  }

  public List getDailyStatistics(String lastDate, long currentTimestamp) {
    long toDayId = time.getCurrentDayId();
    long fromDayId;
    // Without an earlier report date, the window starts seven days before today.
    if (lastDate == null) {
      // without a previous report date only the last days are reported
      fromDayId = toDayId - MAX_REPORTED_DAYS;
    } else {
      try {
        DateFormat dateFormat = getDateFormat();
        long timestamp = dateFormat.parse(lastDate).getTime();
        long daysPassed = time.getDayIdFromUTCTime(timestamp);
        // Starts the day after the last reported one, so no day is sent twice.
        fromDayId = daysPassed + 1L;
      } catch (ParseException e) {
        // unparseable date: report nothing
        return Collections.EMPTY_LIST;
      }
    }

    long today = time.getDayIdFromUTCTime(currentTimestamp);
    // The end day is exclusive, so the day of currentTimestamp is left out; with METRICS_TEST_HACK
    // set, the end moves one day later and that day is included.
    if (METRICS_TEST_HACK) today += 1;
    List result = new ArrayList();
    for (long dayId = fromDayId; dayId < today; dayId++) {
      // Days with no stored info are skipped, so the list can have gaps or be empty.
      if (repository.isDailyInfoExists(dayId)) {
        Daily daily = new DailyImpl(this, dayId);
        result.add(daily);
      }
    }
    return result;
  }

  /*================================================
   * Internal methods
   *===============================================*/

  public void initStatsListeners() {
    // adding only listeners which will update internal statistics
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new PropertyStatsListener(this));
    // ServerStartedStatsListener measures startup from its construction here, so the moment this
    // method runs is the baseline for tracked startup time.
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ServerStartedStatsListener(this));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ModuleDeployStatsListener(this));

    // much more specialized listeners
    StatisticsCollectorFactory.getInstance().addItemAddedListener(appSizeStatsListener);
    StatisticsCollectorFactory.getInstance().addItemAddedListener(usedContainerManager.createListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new DebuggerStatsListener(prefs));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new SpringStatsListener(prefs));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new JVMLanguageStatsListener(prefs));
  }

  /**
   * Synchronized so two callers asking for the same new name share one entry instead of one
   * replacing the other; a null name is allowed because HashMap accepts a null key.
   */
  synchronized ModuleInfo getModuleInfo(String name) {
    ModuleInfo info = (ModuleInfo) moduleInfos.get(name);
    if (info == null) {
      info = new ModuleInfo();
      moduleInfos.put(name, info);
    }

    return info;
  }

  void flush() {
    // Every write path ends here, and each call commits the repository.
    repository.commit();
  }

  /*===============================================
   * Common methods
   *==============================================*/

  DateFormat getDateFormat() {
    // A new SimpleDateFormat per call, because that class holds mutable parsing state and is not
    // meant to be shared between threads; the US locale keeps the output fixed.
    return new SimpleDateFormat(DATE_FORMAT, Locale.US);
  }
}
