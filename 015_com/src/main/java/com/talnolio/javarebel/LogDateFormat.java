/*
 * Holds the shared millisecond-precision, English-locale date format that FileLogWriter uses for
 * non-epoch timestamps.
 */
package com.talnolio.javarebel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

class LogDateFormat {
  /** Used by FileLogWriter */
  static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

  private LogDateFormat() {}
}
