/*
 * Holds the shared millisecond-precision English date format that FileAppender uses for line
 * timestamps.
 */
package com.talnolio.javarebel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

class LogDateFormats {
   private LogDateFormats() {
   }

   static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
}
