/*
 * Maps UTC millisecond timestamps to day ids and back, where a day id counts whole days of local
 * time in Time.timeZone(), so that days start at local midnight.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import org.zeroturnaround.javarebel.reporting.Time;

public class StatisticsTime {
  private static final long MILLIS_PER_DAY = 24L * 3600 * 1000;
  
  public static long getCurrentDayId() {
    long millis = Time.currentTimeMillis();
    // Adding the zone offset before dividing makes the day roll over at local midnight instead of
    // UTC midnight.
    return (millis + Time.timeZone().getOffset(millis)) / (MILLIS_PER_DAY);
  }
  
  public static long getDayIdFromUTCTime(long timestamp) {
    return (timestamp + Time.timeZone().getOffset(timestamp)) / (MILLIS_PER_DAY);
  }
  
  public static long getUTCTimeFromDayId(long dayId){
    long referenceTime = dayId * MILLIS_PER_DAY;
    long offset = Time.timeZone().getOffset(referenceTime);
    // Gives a UTC instant about one second after the local midnight that starts the day, so it
    // maps back to the same day id.
    return referenceTime - offset + 1000; 
  }
}
