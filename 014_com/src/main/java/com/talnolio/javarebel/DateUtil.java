/*
 * Formats Date values with fixed patterns, building a new formatter on each call, and checks
 * whether a date falls on a given calendar day.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String DATE_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";
  /* package */static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static String formatDateMinutes(Date date) {
    return format2(date, DATE_MINUTE_FORMAT);
  }

  public static String formatDateOnly(Date date) {
    return format2(date, DATE_FORMAT);
  }

  public static String format2(Date date, String format) {
    if (date != null) {
      // SimpleDateFormat keeps mutable state, so a fresh instance is made per call instead of
      // sharing one.
      return new SimpleDateFormat(format).format(date);
    }
    return null;
  }

  public static boolean isSameDay(Date date, int year, int month, int day) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    // MONTH counts from 0, so callers pass 0 for January. All fields are read in the default time
    // zone.
    return cal.get(Calendar.YEAR) == year && cal.get(Calendar.MONTH) == month && cal.get(Calendar.DAY_OF_MONTH) == day;
  }
}
