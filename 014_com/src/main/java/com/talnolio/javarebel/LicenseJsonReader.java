/*
 * Decodes license fields stored in JSON as arrays of byte values into byte arrays, strings, longs
 * and calendars. toByteArray renders the array as text, strips the brackets, splits on commas and
 * parses each element as a byte. Numbers and dates are stored as decimal text. getLong parses that
 * text, and toCalendar reads it as milliseconds since the epoch.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONArray;
import com.talnolio.bundled.org.json.simple.JSONObject;

import java.util.Calendar;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LicenseJsonReader {
    private final static Logger log = LoggerFactory.getLogger("Licensing");

    public static String getString(JSONObject jo, final String name) {
        // Bytes become characters through the platform default charset; with an ASCII-compatible
        // one, [72,105] yields "Hi".
        return new String(toByteArray((JSONArray) jo.get(name)));
    }
    
    public static byte[] getBytes(JSONObject jo, final String name) {
        final JSONArray ja = (JSONArray) jo.get(name);
        if (ja == null) {
            return null;
        }
        return toByteArray(ja);
    }
    
    public static Long getLong(JSONObject jo, final String name) {
        final byte[] b = LicenseJsonReader.getBytes(jo, name);
        if (b != null) {
            return Long.valueOf(new String(b));
        } else {
            return null;
        }
    }
    
    public static Calendar getCalendar(JSONObject jo, final String name) {
        final byte[] b = LicenseJsonReader.getBytes(jo, name);
        return toCalendar(b);
    }

    /**
     * Unparsable text surfaces as an IllegalArgumentException wrapping the parse error, while a
     * null input gives null.
     */
    public static Calendar toCalendar(final byte[] b) throws IllegalArgumentException {
        if (b == null) {
            return null;
        }

        try {
            final long l = Long.parseLong(new String(b));
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(l);
            return c;
        } catch(Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] toByteArray(final JSONArray ja) {
        // Without this check an empty array would render as "[]", leave an empty string after
        // stripping, and split into one element that fails to parse.
        if (ja.size() == 0) {
            return new byte[0];
        }
  
        String input = ja.toString();
        if (input == null)
            return new byte[0];

        if (input.startsWith("["))
            input = input.substring(1);
        if (input.endsWith("]"))
            input = input.substring(0, input.length() - 1);

        final String[] bytes = input.split(",");
        final byte[] result = new byte[bytes.length];

        for (int i = 0; i < bytes.length; i++) {
                try {
                    result[i] = Byte.parseByte(bytes[i]);
                } catch (NumberFormatException e) {
                    log.warn("Unable to parse JSON byte array. Invalid element " + bytes[i]);
                    log.warn("Input string was " + input);
                }
        }

        return result;
    }

  /**
   * Same parsing as toByteArray but from a raw string; null gives an empty array, but "[]" yields
   * a one-byte array holding 0, since there is no empty check.
   */
  public static byte[] parseByteArray(String input) {
    if (input == null)
      return new byte[0];

    if (input.startsWith("["))
      input = input.substring(1);
    if (input.endsWith("]"))
      input = input.substring(0, input.length() - 1);

    final String[] bytes = input.split(",");
    final byte[] result = new byte[bytes.length];

    for (int i = 0; i < bytes.length; i++) {
      try {
        result[i] = Byte.parseByte(bytes[i]);
      } catch (NumberFormatException e) {
        log.warn("Unable to parse JSON byte array. Invalid element " + bytes[i]);
        log.warn("Input string was " + input);
      }
    }

    return result;
  }
}
