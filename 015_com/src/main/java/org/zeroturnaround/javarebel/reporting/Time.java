/*
 * Keeps every time lookup behind one replaceable TimeProvider stored in a static volatile field;
 * each accessor reads the current provider when called. setProvider swaps it at runtime, and the
 * field starts as DefaultTimeProvider, which reads the system clock and the JVM default zone.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Contains time related information.
 */
public class Time {

  /**
   * Volatile, so a provider installed by setProvider on one thread is seen by later reads on other
   * threads.
   */
  private static volatile TimeProvider provider = new DefaultTimeProvider();

  /** See {@link System#currentTimeMillis()} */
  public static long currentTimeMillis() {
    return provider.millis();
  }

  public static Calendar calendar() {
    // Locale.US fixes the calendar's week rules, so they do not depend on the host locale.
    Calendar calendar = Calendar.getInstance(provider.timeZone(), Locale.US);
    calendar.setTimeInMillis(provider.millis());
    return calendar;
  }


  public static Date date() {
    return new Date(provider.millis());
  }

  public static LocalDate localDate() {
    return LocalDate.from(calendar());
  }

  public static TimeZone timeZone() {
    return provider.timeZone();
  }

  public static void setProvider(TimeProvider provider) {
    // Rejecting null keeps provider non-null, so the accessors never meet a null provider.
    if (provider == null) {
      throw new IllegalArgumentException();
    }
    Time.provider = provider;
  }

  public static TimeProvider getProvider() {
    return provider;
  }

  /**
   * Can be used to modify time of JRebel.
   */
  public interface TimeProvider {
    long millis();

    TimeZone timeZone();
  }

  public static class DefaultTimeProvider implements TimeProvider {

    @Override
    public long millis() {
      return System.currentTimeMillis();
    }

    @Override
    public TimeZone timeZone() {
      return TimeZone.getDefault();
    }
  }
}
