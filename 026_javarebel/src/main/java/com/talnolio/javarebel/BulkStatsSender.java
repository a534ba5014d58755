/*
 * Turns the reload statistics recorded since the last successful send into one count per day and
 * submits them to the licence server through LicenseServerClient. Each run compares the stored
 * last-send time with the newest redeploy or remote-sync timestamp, and stops early when nothing
 * has happened since. Otherwise it walks day by day from the start of the send day, summing
 * RELOAD_COUNT and REMOTE_SYNC_COUNT for each day. Only after the submission returns does it move
 * ActivationManager's last-send time forward, which is the state shared between runs.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsTimeImpl;

final class BulkStatsSender implements Runnable {

  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS-Stats");

  private final LicenseServerClient lsClient;

  BulkStatsSender(LicenseServerClient lsClient) {
    LOG.info("Scheduled bulk stats: {}", lsClient);
    this.lsClient = lsClient;
  }

  /**
   * Every Exception from a send is caught and logged at warn level, so a failed send never
   * propagates out of run; Errors are not caught.
   */
  @Override
  public final void run() {
    LOG.debug("Trying to send LS bulk stats");
    try {
      sendBulkStats();
    }
    catch (Exception e) {
      LOG.warn("LS bulk stats failed", e);
    }
  }

  private void sendBulkStats() throws Exception {
    Date timestamp = ActivationManager.getInstance().getLastStatsSendTime();

    StatisticsRepository statRepository = MetricsStatisticsProvider.getStatisticsRepository();
    long lastReloadTimestamp = statRepository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
    long lastSyncTimestamp = statRepository.getCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP);
    // Both fields are epoch milliseconds and the later one marks the newest activity; for example,
    // a redeploy at 1000 and a sync at 5000 give Date(5000).
    Date lastReloadDate = new Date(Math.max(lastReloadTimestamp, lastSyncTimestamp));

    LOG.debug("Bulk stats send time: {}, reload time: {}", timestamp, lastReloadDate);

    List<TimedValue> dailyStats;
    // A send time strictly after that activity means nothing is new since the previous send, so
    // nothing is collected; an equal time still collects.
    if (timestamp.after(lastReloadDate)) {
      dailyStats = Collections.emptyList();
    }
    else {
      // round down to start of day
      Date date = DateUtils.truncate(timestamp, Calendar.DATE);
      // go until current time + 1 day
      long timeLimit = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);

      List<TimedValue> statList = new ArrayList<TimedValue>();
      // The loop visits each midnight from the send day up to, but not including, now plus 24
      // hours; a send on day 0 at 10:00 with now at day 2 09:00 visits day 0, 1, 2 and 3
      // midnights.
      for (long ts = date.getTime(); ts < timeLimit; ts += TimeUnit.DAYS.toMillis(1)) {
        StatisticsTimeImpl statisticsTime = new StatisticsTimeImpl();
        // A new StatisticsTimeImpl converts each millisecond instant into the repository's day
        // key, and the default argument of 0 makes missing daily fields count as zero.
        long dayId = statisticsTime.getDayIdFromUTCTime(ts);

        long dayCount = statRepository.getDailyField(dayId, DailyFieldId.RELOAD_COUNT, 0);
        long remoteSyncCount = statRepository.getDailyField(dayId, DailyFieldId.REMOTE_SYNC_COUNT, 0);
        long total = dayCount + remoteSyncCount;

        // Days whose combined count is zero are left out, so a period with no activity gives an
        // empty list and the run returns at the isEmpty check without contacting the server.
        if (total != 0) {
          statList.add(createDailyStat(ts, total));
        }
      }

      dailyStats = statList;
    }

    if (dailyStats.isEmpty()) {
      return;
    }

    // The send time is updated only after submitBulkStatistics returns. If the send throws, the same
    // days are collected again on the next run.
    lsClient.submitBulkStatistics(RebelConf.turnaroundTime(), dailyStats);

    ActivationManager.getInstance().updateLastStatsSendTime();
  }

  /**
   * Creates a daily stat dated to the start of the day containing the given time.
   */
  private static TimedValue createDailyStat(long timeMillis, long total) {
    Date day = new Date(timeMillis);
    // truncate date
    day = DateUtils.truncate(day, Calendar.DATE);
    return new TimedValue(day, total);
  }

  /**
   * Builds the same list as the inline code in sendBulkStats, using getLastReloadTime for the
   * cutoff and getDailyReloadCount for each day, and returns an empty list when the send time is
   * after the last activity.
   */
  private List<TimedValue> collectDailyStats() {
    Date timestamp = ActivationManager.getInstance().getLastStatsSendTime();

    StatisticsRepository repository = MetricsStatisticsProvider.getStatisticsRepository();
    Date lastReloadDate = getLastReloadTime(repository);

    LOG.debug("Bulk stats send time: {}, reload time: {}", timestamp, lastReloadDate);

    if (timestamp.after(lastReloadDate)) {
      return Collections.emptyList();
    }
    // round down to start of day
    Date date = DateUtils.truncate(timestamp, Calendar.DATE);
    // go until current time + 1 day
    long timeLimit = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);

    List<TimedValue> statList = new ArrayList<TimedValue>();
    for (long ts = date.getTime(); ts < timeLimit; ts += TimeUnit.DAYS.toMillis(1)) {
      long total = getDailyReloadCount(ts, repository);

      if (total != 0) {
        statList.add(createDailyStat(ts, total));
      }
    }

    return statList;
  }

  /**
   * Get total daily reload count from stats repository.
   * <p/>
   * Daily value includes both {@code RELOAD_COUNT} and {@code REMOTE_SYNC_COUNT} statistics.
   */
  private static long getDailyReloadCount(long ts, StatisticsRepository repository) {
    long dayId = new StatisticsTimeImpl().getDayIdFromUTCTime(ts);

    long dayCount = repository.getDailyField(dayId, DailyFieldId.RELOAD_COUNT, 0);
    long remoteSyncCount = repository.getDailyField(dayId, DailyFieldId.REMOTE_SYNC_COUNT, 0);
    return dayCount + remoteSyncCount;
  }

  /**
   * Identify time of last reload using either local or last remote sync time.
   */
  private static Date getLastReloadTime(StatisticsRepository repository) {
    long lastReloadTimestamp = repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
    long lastSyncTimestamp = repository.getCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP);
    return new Date(Math.max(lastReloadTimestamp, lastSyncTimestamp));
  }
}
