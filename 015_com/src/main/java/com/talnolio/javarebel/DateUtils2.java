package com.talnolio.javarebel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils2 {

  private static final String DATE_FORMAT = "yyyy-MM-dd";
  private static final String DATE_MINUTE_FORMAT = "yyyy-MM-dd HH:mm";

  static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

  public static String formatDateMinutes(Date date) {
    return format2(date, DATE_MINUTE_FORMAT);
  }

  public static String formatDay(Date date) {
    return format2(date, DATE_FORMAT);
  }

  public static String format2(Date date, String format) {
    if (date != null) {
      DateFormat sf = new SimpleDateFormat(format);
      return sf.format(date);
    }
    else {
      return null;
    }
  }

  /**
   * Checks whether the date falls on the given day. That is, year,
   * month and day of {@code date} should match the given values.
   * 
   * @param date
   *          date which year, month and day to check
   * @param year
   *          year to check against
   * @param month
   *          month to check against, <b>zero-based</b>
   * @param day
   *          day to check against
   * @return true if year, month and day match, otherwise false
   */
  public static boolean isSameDay(Date date, int year, int month, int day) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return (calendar.get(Calendar.YEAR) == year && calendar.get(Calendar.MONTH) == month && calendar.get(Calendar.DAY_OF_MONTH) == day);
  }

}
