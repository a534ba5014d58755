/*
 * Reads JSONObject values that are stored as arrays of byte numbers. getBytes looks up the array
 * by key and converts it with toBytes. getString, getLong and getCalendar build on that, turning
 * the bytes into a String, a Long or a Calendar holding epoch milliseconds. parseBytes applies the
 * same comma splitting to a raw string. Elements that are not valid bytes are logged and left as 0
 * in the result.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.json.simple.JSONArray;
import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;

import java.util.Calendar;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public class JsonUtils {
  private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing");

  public static String getString(JSONObject json, String key) {
    JSONArray array = (JSONArray)json.get(key);
    return new String(toBytes(array));
  }
  
  public static byte[] getBytes(JSONObject json, String key) {
    JSONArray array = (JSONArray)json.get(key);
    if (array == null) return null;
    return toBytes(array);
  }
  
  public static Long getLong(JSONObject json, String key) {
    byte[] bytes = getBytes(json, key);
    // For the array [49,50,51] the text is "123", which gives 123L. Text that is not a number
    // throws NumberFormatException.
    return bytes == null ? null : Long.valueOf(new String(bytes));
  }
  
  
  public static Calendar getCalendar(JSONObject json, String key) {
    return toCalendar(getBytes(json, key));
  }
  
  /**
   * The bytes must spell epoch milliseconds in decimal. Any parse failure is wrapped in an
   * IllegalArgumentException.
   */
  public static Calendar toCalendar(byte[] utf8bytes) throws IllegalArgumentException {
    if (utf8bytes == null) return null;
    try {
      long l = Long.parseLong(new String(utf8bytes));
      Calendar date = Calendar.getInstance();
      date.setTimeInMillis(l);
      return date;
    }
    catch (Exception e) {
      throw new IllegalArgumentException(e);  
    }
  }
  
  public static byte[] toBytes(JSONArray array) {
    // The early return matters because "".split(",") yields one empty element, which would fail to
    // parse.
    if (array.size() == 0) return new byte[0];
    String s = array.toString();
    if (s.startsWith("[")) {
      s = s.substring(1);
    }
    if (s.endsWith("]")) {
      s = s.substring(0, s.length() - 1);
    }
    // Elements are split on commas and not trimmed. For example "[1,-2]" becomes "1,-2" and then
    // {1, -2}. A value outside -128..127, or one with spaces around it, fails to parse and stays
    // 0.
    String[] parts = s.split(",");
    byte[] result = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) {
      try {
        result[i] = Byte.parseByte(parts[i]);
      }
      catch (NumberFormatException e) {
        LOG.warn("Unable to parse JSON byte array. Invalid element " + parts[i]);
        LOG.warn("Input string was " + s);
      }
    }
    return result;
  }
  
  public static byte[] parseBytes(String s) {
    // An empty string is not handled early. It yields a one-element array {0} after a warning is
    // logged.
    if (s == null) return new byte[0];
    if (s.startsWith("[")) {
      s = s.substring(1);
    }
    if (s.endsWith("]")) {
      s = s.substring(0, s.length() - 1);
    }
    String[] parts = s.split(",");
    byte[] result = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) {
      try {
        result[i] = Byte.parseByte(parts[i]);
      }
      catch (NumberFormatException e) {
        LOG.warn("Unable to parse JSON byte array. Invalid element " + parts[i]);
        LOG.warn("Input string was " + s);
      }
    }
    return result;
  }
  
  /**
   * The default is returned both when the key is absent and when it maps to null.
   */
  public static Object getOrDefault(JSONObject json, Object key, Object defaultValue) {
    Object value = json.get(key);
    return value == null ? defaultValue : value; 
  }
}
