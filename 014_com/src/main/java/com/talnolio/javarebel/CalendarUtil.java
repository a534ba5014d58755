/*
 * Formats, parses and compares Calendar values. Formatting uses DateUtil's patterns and parsing
 * uses commons-lang DateUtils.
 */
package com.talnolio.javarebel;

import java.text.ParseException;
import java.util.Calendar;

import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;

public class CalendarUtil {

  public static String formatDateTime(Calendar cal) {
    if (cal == null) return null;
    return DateUtil.format2(cal.getTime(), DateUtil.DATE_TIME_FORMAT);
  }

  public static String formatDate(Calendar date) {
    if (date == null) return null;
    return DateUtil.formatDateOnly(date.getTime());
  }

  public static long millisBetween(Calendar first, Calendar second) {
    // The result is positive when first is later than second, so the order of the arguments sets
    // the sign.
    return first.getTimeInMillis() - second.getTimeInMillis();
  }

  public static int daysBetween(Calendar date1, Calendar date2) {
    // Integer division truncates toward zero, so 36 hours gives 1 and minus 36 hours gives -1.
    return (int)(millisBetween(date1, date2) / 1000 / 60 / 60 / 24); // days
  }

  public static Calendar parseDateTime(String date) {
    if (date == null) return null;
    try {
      Calendar result = Calendar.getInstance();
      // Appending " GMT" and parsing with the matching " z" pattern makes input in "yyyy-MM-dd
      // HH:mm:ss" form be read as GMT.
      result.setTime(DateUtils.parseDate(date + " GMT", new String[]{DateUtil.DATE_TIME_FORMAT + " z"}));
      return result;
    } catch (ParseException e) {
      // Unparseable text gives null, not an exception.
      return null;
    }
  }

  public static Calendar calendarFromMillis(long millis) {
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(millis);
    return cal;
  }

}
