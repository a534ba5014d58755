/*
 * Formats Calendar values with DateUtils2 patterns, parses date-time text into a Calendar,
 * computes differences between two Calendars and builds Calendars from epoch milliseconds.
 * Formatting and parsing return null on null input, and parseDateTime also returns null on text it
 * cannot parse.
 */
package com.talnolio.javarebel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CalendarUtils {

  public static String formatDateTime(Calendar calendar) {
    if (calendar == null) {
      return null;
    }
    else {
      return DateUtils2.format2(calendar.getTime(), DateUtils2.DATE_TIME_FORMAT);
    }
  }

  public static String formatDate(Calendar calendar) {
    if (calendar == null) {
      return null;
    }
    else {
      return DateUtils2.formatDay(calendar.getTime());
    }
  }

  /**
   * Returns first minus second, so the result is negative when first is the earlier of the two.
   */
  public static long millisBetween(Calendar first, Calendar second) {
    return first.getTimeInMillis() - second.getTimeInMillis();
  }

  public static int daysBetween(Calendar first, Calendar second) {
    // The divisor is 86,400,000, which fits in an int. Integer division truncates toward zero, so
    // 36 hours gives 1 and -36 hours gives -1.
    return (int) (millisBetween(first, second) / (1000 * 60 * 60 * 24));
  }

  public static Calendar parseDateTime(String formattedDate) {
    if (formattedDate == null) {
      return null;
    }
    try {
      // The timestamp is parsed as GMT
      Calendar calendar = Calendar.getInstance();
      // The " z" pattern letter reads the appended zone name, and that zone replaces the JVM
      // default time zone for this parse.
      formattedDate += " GMT";
      SimpleDateFormat format = new SimpleDateFormat(DateUtils2.DATE_TIME_FORMAT + " z");
      calendar.setTime(format.parse(formattedDate));
      return calendar;
    }
    catch (ParseException e) {
      return null;
    }
  }

  public static Calendar fromMillis(long millis) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(millis);
    return cal;
  }

  /**
   * A null box gives null instead of throwing during unboxing.
   */
  public static Calendar fromBoxedMillis(Long millis) {
    if (millis == null) {
      return null;
    }
    return fromMillis(millis.longValue());
  }
}
