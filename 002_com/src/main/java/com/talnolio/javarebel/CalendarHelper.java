package com.talnolio.javarebel;

import java.util.Date;

import org.zeroturnaround.bundled.org.apache.commons.lang3.time.DateUtils;

public class CalendarHelper {

  /**
   * The date moved by the given number of days; null stays null.
   */
  public static Date addDays(Date date, int days) {
    return date == null ? null : DateUtils.addDays(date, days);
  }
}
