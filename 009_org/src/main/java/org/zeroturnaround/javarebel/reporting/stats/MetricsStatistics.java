package org.zeroturnaround.javarebel.reporting.stats;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.reporting.LocalDate;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;

/**
 * Read and write access to redeploy, remote sync and daily usage statistics.
 */
public interface MetricsStatistics {

  float getRedeployLengthInSeconds();

  int getRedeployCountLast30Days();

  int getRedeployCountLast365Days();

  /**
   * @return total number of days in history
   */
  int getHistoryLengthInDays();

  /**
   * @return time of last redeploy as UNIX timestamp, 0 if no redeploys yet
   */
  long getLastRedeployTime();

  /**
   * @return time of first saved redeploy as UNIX timestamp, 0 if no redeploys yet
   */
  long getFirstSavedRedeploy();

  /**
   * @return average redeploy length in milliseconds for history length of {@link #getHistoryLengthInDays()} days
   */
  int getTurnaroundTime();

  /**
   * @param startTimestamp the timestamp to check the redeploys in milliseconds since January 1, 1970, UTC.
   */
  long getTotalRedeployCount(long startTimestamp);

  /**
   * @param startTimestamp the timestamp to check the redeploys in milliseconds since January 1, 1970, UTC.
   */
  long getTotalRemoteSyncCount(long startTimestamp);

  /**
   * Called on start.
   */
  void writeStartup();

  /**
   * Called each heartbeat.
   */
  void writeHeartbeat();

  /**
   * Called on reload.
   *
   * @param containers changed containers names
   */
  void writeReload(String[] containers);
  /**
   * Records one remote sync. Its counts come back through getTotalRemoteSyncCount and the 30 and
   * 365 day remote sync getters.
   */
  void writeRemoteSync();

  long getRedeployCountThisHeartbeatInterval();

  /**
   * Updates app id in records created after the previous updateAppInfo call
   */
  void updateAppInfo();

  /**
   * Clear list of used containers names
   */
  void clearUsedContainers();

  /**
   * @return list of all unique list of containers name ever used by the agent among all apps
   */
  UsedContainer[] getUsedContainers();

  /**
   * Internal auto-calibration time, should be subtracted from total redeploy time
   */
  long getTimeToReadRedeployStats();

  /**
   * Return a list of daily statistics. Both dates inclusive.
   *
   * @param since oldest date requested
   * @param until latest date requested
   * @return a list of dailies or empty list if there aren't any.
   */
  List<Daily> getDailyStatistics(LocalDate since, LocalDate until);

  /**
   * As {@link #getDailyStatistics(LocalDate, LocalDate)}; with includeEmptyDays a day without data
   * is listed too, with zero stats.
   */
  List<Daily> getDailyStatistics(LocalDate since, LocalDate until, boolean includeEmptyDays);

  /**
   * @return the repository the statistics are kept in
   */
  StatisticsRepository getStatisticsRepository();

  /**
   * @return the cloud platform recorded in the preferences, or null
   */
  String getCloudPlatform();

  /**
   * Remote sync counterparts of getRedeployCountLast30Days and getRedeployCountLast365Days.
   */
  int getRemoteSyncCountLast30Days();
  int getRemoteSyncCountLast365Days();

  /**
   * Aggregated statistics for a single date, as returned by getDailyStatistics.
   */
  interface Daily {

    /**
     * type is one of the DailyStatType constants.
     */
    int getStat(DailyStatType type);

    /**
     * The properties returned by Environment,getProperties
     */
    Map<String, String> getProperties();

    /**
     * the date of this daily
     */
    LocalDate getDate();

    /**
     * The number of times the app was started
     */
    int getStartupCount();

    /**
     * one of the values: Local or Remote
     */
    String getDevelopmentPattern();

    /**
     * in seconds
     */
    int getAverageTimeByDeploy();

    /**
     * in seconds
     */
    int getAverageTimeByStart();

    /**
     * in seconds
     */
    int getAverageTimeSavedByDeploy();

    /**
     * in seconds
     */
    int getAverageTimeSavedByStart();
  }

  /**
   * Populates listeners and queues for collecting statistics.
   */
  void initStatsListeners();

  /**
   * Fixed set of stat kinds. The constructor is private, so these five constants are the only
   * instances and can be compared by identity. toString gives the name passed in.
   */
  final class DailyStatType {

    public static final DailyStatType STARTUP = new DailyStatType("STARTUP");
    public static final DailyStatType RELOAD = new DailyStatType("RELOAD");
    public static final DailyStatType RELOADABLE_CLASSES = new DailyStatType("RELOADABLE_CLASSES");
    public static final DailyStatType MAX_HEAP_SIZE = new DailyStatType("MAX_HEAP_SIZE");
    public static final DailyStatType MAX_MEMORY_USED = new DailyStatType("MAX_MEMORY_USED");
    public static final DailyStatType LEGACY_STARTUP = new DailyStatType("LEGACY_STARTUP");
    public static final DailyStatType LEGACY_RELOAD = new DailyStatType("LEGACY_RELOAD");

    private final String name;

    private DailyStatType(String name) {
      this.name = name;
    }

    public String toString() {
      return this.name;
    }
  }
}
