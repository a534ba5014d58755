package org.zeroturnaround.jrebel.client.stats;

import java.util.concurrent.TimeUnit;

/**
 * An immutable amount of time, held in milliseconds. Conversions truncate to whole units.
 */
public final class TimeAmount {

  private final long milliseconds;

  private TimeAmount(long milliseconds) {
    this.milliseconds = milliseconds;
  }

  public static TimeAmount milliseconds(long amount) {
    return new TimeAmount(amount);
  }

  public static TimeAmount seconds(long amount) {
    return new TimeAmount(TimeUnit.SECONDS.toMillis(amount));
  }

  public static TimeAmount minutes(long amount) {
    return new TimeAmount(TimeUnit.MINUTES.toMillis(amount));
  }

  public static TimeAmount hours(long amount) {
    return new TimeAmount(TimeUnit.HOURS.toMillis(amount));
  }

  public static TimeAmount days(long amount) {
    return new TimeAmount(TimeUnit.DAYS.toMillis(amount));
  }

  public long toMilliseconds() {
    return milliseconds;
  }

  public long toSeconds() {
    return TimeUnit.MILLISECONDS.toSeconds(milliseconds);
  }

  public long toMinutes() {
    return TimeUnit.MILLISECONDS.toMinutes(milliseconds);
  }

  public long toHours() {
    return TimeUnit.MILLISECONDS.toHours(milliseconds);
  }

  public long toDays() {
    return TimeUnit.MILLISECONDS.toDays(milliseconds);
  }

  public void sleep() throws InterruptedException {
    Thread.sleep(milliseconds);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimeAmount && ((TimeAmount) o).milliseconds == milliseconds;
  }

  @Override
  public int hashCode() {
    return (int) (milliseconds ^ (milliseconds >>> 32));
  }

  @Override
  public String toString() {
    return milliseconds + "ms";
  }
}
