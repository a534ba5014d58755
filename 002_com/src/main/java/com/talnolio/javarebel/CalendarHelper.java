package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.Date;

public class CalendarHelper {

  /**
   * The date moved by the given number of days; null stays null.
   */
  public static Date addDays(Date date, int days) {
    if (date == null) {
      return null;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    calendar.add(Calendar.DATE, days);
    return calendar.getTime();
  }
}
