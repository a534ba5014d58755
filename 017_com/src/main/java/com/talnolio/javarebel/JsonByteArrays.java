/*
 * Reads byte arrays stored in a JSON object as arrays of numbers. Each JSONArray is printed back
 * to text, its brackets are trimmed, and every comma-separated element is parsed as a signed byte.
 * getString and getLong then decode those bytes with the platform charset.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONArray;
import com.talnolio.bundled.org.json.simple.JSONObject;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class JsonByteArrays {

  private static final Logger logger = LoggerFactory.getLogger("Licensing");

  public static String getString(JSONObject json, String key) {
    // There is no null check here as in getBytes, so a missing key passes null on to
    // jsonArrayToBytes.
    JSONArray arr = (JSONArray) json.get(key);
    return new String(jsonArrayToBytes(arr));
  }

  public static byte[] getBytes(JSONObject json, String key) {
    JSONArray arr = (JSONArray) json.get(key);
    if (arr == null) {
      return null;
    }
    return jsonArrayToBytes(arr);
  }

  public static Long getLong(JSONObject json, String key) {
    byte[] bytes = getBytes(json, key);
    if (bytes != null) {
      // The bytes hold the decimal digits as text, e.g. [49,50] reads "12" and gives 12L; text
      // that is not a number throws NumberFormatException.
      return Long.valueOf(new String(bytes));
    } else {
      return null;
    }
  }

  public static byte[] jsonArrayToBytes(JSONArray jsonArr) {
    if (jsonArr.size() == 0) {
      return new byte[0];
    }
    String s = jsonArr.toString();

    return stringToBytes(s);
  }

  public static byte[] stringToBytes(String s) {
    if (s == null) return new byte[0];

    if (s.startsWith("[")) {
      s = s.substring(1);
    }

    if (s.endsWith("]")) {
      s = s.substring(0, s.length() - 1);
    }

    // "[1,-2]" becomes "1,-2" and parses to {1, -2}. An element that Byte.parseByte rejects, such
    // as 200 or one padded with spaces, is logged and left as 0 in the result.
    String[] splitted = s.split(",");
    byte[] res = new byte[splitted.length];

    for (int i = 0; i < splitted.length; i++) {
      try {
        res[i] = Byte.parseByte(splitted[i]);
      }
      catch (NumberFormatException e) {
        logger.warn("Unable to parse JSON byte array. Invalid element " + splitted[i]);
        logger.warn("Input string was " + s);
      }
    }
    return res;
  }
}
