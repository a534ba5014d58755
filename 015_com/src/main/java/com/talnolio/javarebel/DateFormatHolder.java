/*
 * Holds one static date format with millisecond precision and an English locale; the private
 * constructor prevents instances.
 */
package com.talnolio.javarebel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

class DateFormatHolder {

  private DateFormatHolder() {
  }

  static DateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
}
