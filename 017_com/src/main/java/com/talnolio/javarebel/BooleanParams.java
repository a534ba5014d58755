/*
 * Static helpers that save a Properties object to a file and load it back, plus lenient converters
 * that turn property values into Long or Boolean. Either value may arrive as the typed object or
 * as a String. IO failures come back as unchecked exceptions naming the file, and the stream is
 * closed in the finally block either way.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class BooleanParams {


  public static void store(Properties p, File file) {
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      p.store(fos, null);
    } catch (IOException e) {
      throw new RuntimeException("Could not write '" + file + "'", e);
    } finally {
      StreamUtil.closeQuietly(fos);
    }
  }

  public static Properties load(File file) {
    // A missing file gives null rather than an empty Properties, so callers can tell a file that
    // was never written from one written empty.
    if (!file.exists()) return null;
    Properties properties = new Properties();
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      properties.load(fis);
    } catch (IOException e) {
      throw new RuntimeException("Could not read '" + file + "'", e);
    } finally {
      StreamUtil.closeQuietly(fis);
    }
    return properties;
  }

  public static Long toLong(Object obj) {
    if(obj == null) return null;
    if (obj instanceof Long) {
      return (Long)obj;
    } else {
      try {
        // Any value that is not a Long must be a String, or the cast throws ClassCastException; an
        // unparsable string such as "12a" is logged and gives null.
        return Long.valueOf(((String)obj));
      } catch (NumberFormatException e) {
        RebelLogger.getInstance("Core").error(e);
        return null;
      }
    }
  }

  public static Boolean toBoolean(Object obj) {
    // Null maps to FALSE, not null; strings follow Boolean.valueOf, so only "true" in any letter
    // case gives TRUE.
    if(obj == null) return Boolean.FALSE;
    if (obj instanceof Boolean) {
      return (Boolean)obj;
    } else {
      return Boolean.valueOf(((String)obj));
    }
  }
}
