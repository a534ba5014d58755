/*
 * Converts between epoch milliseconds and day numbers in a time zone's local calendar, by default
 * the JVM's zone. For example, with UTC+2, 23:00 UTC falls into the next local day.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.TimeZone;

import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class StatisticsTimeImpl implements StatisticsTime {
  private final static long MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

  private final TimeZone tz;
  
  public StatisticsTimeImpl(TimeZone argTz) {
    tz = argTz;
  }
  
  public StatisticsTimeImpl() {
    this(TimeZone.getDefault());
  }
  
  public long getCurrentTimestamp() {
    return System.currentTimeMillis();
  }
  
  public long getCurrentDayId() {
    long millis = System.currentTimeMillis();
    return (millis + tz.getOffset(millis)) / MILLIS_PER_DAY;
  }

  public long getDayIdFromUTCTime(long utcTime) {
    return (utcTime + tz.getOffset(utcTime)) / MILLIS_PER_DAY;
  }

  public long getUTCTimeFromDayId(long dayId) {
    // Uses the offset in effect at UTC midnight of the day id to reach local midnight, then adds
    // one second.
    long ms = MILLIS_PER_DAY * dayId;
    ms -= tz.getOffset(ms);
    return ms+1000;
  }
}
