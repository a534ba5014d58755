/*
 * Converts between UTC millisecond timestamps and day ids, which count whole days since the epoch
 * in the given zone's local time.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.TimeZone;


public class StatisticsTimeImpl {
  private static final long MILLIS_PER_DAY = 86400000;
  private final TimeZone tz;

  public StatisticsTimeImpl(TimeZone tz) {
    this.tz = tz;
  }

  public StatisticsTimeImpl() {
    this(TimeZone.getDefault());
  }

  public long getCurrentTimestamp() {
    return System.currentTimeMillis();
  }

  public long getCurrentDayId() {
    long currentTimestamp = System.currentTimeMillis();
    return (currentTimestamp + tz.getOffset(currentTimestamp)) / MILLIS_PER_DAY;
  }

  public long getDayIdFromUTCTime(long timestamp) {
    // Shifts to local time, then truncates; e.g. at UTC+2, 86,399,000 plus 7,200,000 divided by
    // 86,400,000 gives day 1.
    return (timestamp + tz.getOffset(timestamp)) / MILLIS_PER_DAY;
  }

  public long getUTCTimeFromDayId(long dayId) {
    long dayStart = dayId * MILLIS_PER_DAY;
    // Subtracts the offset at that instant and adds one second; day 1 at UTC+2 gives 79,201,000.
    return dayStart - tz.getOffset(dayStart) + 1000;
  }

}
