package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.Date;

/**
 * Turns a date into a calendar in the default time zone.
 */
final class DateCalendars {

  static Calendar toCalendar(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal;
  }
}
