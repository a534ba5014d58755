/*
 * Converts between UTC millisecond timestamps and day numbers counted from the epoch in a given
 * time zone, the JVM default if none is given.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.TimeZone;

import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class StatisticsTimeImpl implements StatisticsTime {

  private static final long MILLIS_PER_DAY = 24*60*60*1000L;

  private final TimeZone tz;

  public StatisticsTimeImpl(TimeZone tz) {
    this.tz = tz;
  }

  public StatisticsTimeImpl() {
    this(TimeZone.getDefault());
  }

  @Override
  public long getCurrentTimestamp() {
    return System.currentTimeMillis();
  }

  @Override
  public long getCurrentDayId() {
    long now = System.currentTimeMillis();
    // Shift by the zone offset, then divide: at +2h, 82,800,000 ms UTC becomes 90,000,000 /
    // 86,400,000 = day 1.
    return (now + tz.getOffset(now))/MILLIS_PER_DAY;
  }

  @Override
  public long getDayIdFromUTCTime(long time) {
    return (time + tz.getOffset(time))/MILLIS_PER_DAY;
  }

  @Override
  public long getUTCTimeFromDayId(long dayId) {
    long time = dayId*MILLIS_PER_DAY;
    // Gives local midnight plus one second: day 1 at +2h yields 86,400,000 - 7,200,000 + 1000 =
    // 79,201,000.
    return time - tz.getOffset(time) + 1000;
  }

}
