/*
 * Formats Calendar values through DateFormatter and does millisecond and whole-day arithmetic on
 * their instants. The two format methods return null for a null calendar, while the arithmetic
 * methods need both arguments non-null.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

public class CalendarUtils {

  public static String formatDateTime(Calendar calendar) {
    if (calendar == null) return null;
    return DateFormatter.format(calendar.getTime(), "yyyy-MM-dd HH:mm:ss");
  }

  public static String formatDate(Calendar calendar) {
    if (calendar != null) {
      return DateFormatter.format(calendar.getTime());
    } else {
      return null;
    }
  }

  public static long millisBetween(Calendar c1, Calendar c2) {
    return c1.getTimeInMillis() - c2.getTimeInMillis();
  }

  public static int daysBetween(Calendar c1, Calendar c2) {
    // Divides by a fixed 86,400,000 ms per day and truncates toward zero, so c1 36 hours after c2
    // gives 1 and 36 hours before gives -1.
    return (int) (millisBetween(c1, c2) / (1000L * 60 * 60 * 24));
  }

  public static Calendar calendarFromMillis(long millis) {
    Calendar date = Calendar.getInstance();
    date.setTimeInMillis(millis);
    return date;
  }

}
