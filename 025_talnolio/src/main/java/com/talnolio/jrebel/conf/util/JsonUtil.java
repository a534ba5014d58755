/*
 * Converts JSON arrays of small integers into Java byte arrays and strings. Both extract methods
 * look up a field, return null when it is absent, and delegate to jsonByteArrayToJavaByteArray,
 * which parses the array's text form rather than its elements.
 */
package com.talnolio.jrebel.conf.util;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtil {
  
  private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

  @SuppressWarnings("unchecked")
  public static String extractStringFromJsonObject(JSONObject jsonData, String fieldName) {
    JSONArray jsonArray = (JSONArray) jsonData.get(fieldName);
    if (jsonArray == null) {
      return null;
    }
    // Bytes are decoded with the platform default charset.
    return new String(jsonByteArrayToJavaByteArray(jsonArray));
  }
  
  @SuppressWarnings("unchecked")
  public static byte[] extractBytesFromJsonObject(JSONObject jsonData, String fieldName) {
    JSONArray array = (JSONArray) jsonData.get(fieldName);
    if (array == null) {
      return null;
    } 
    return jsonByteArrayToJavaByteArray(array);
  }
  
  public static byte[] jsonByteArrayToJavaByteArray(JSONArray jsonArray) {
    if (jsonArray == null) {
      return null;
    }
    String arrayAsString = jsonArray.toString();
    if (arrayAsString == null) {
      return new byte[0];
    } 
    if (arrayAsString.startsWith("[")) {
      arrayAsString = arrayAsString.substring(1);
    }    
    if (arrayAsString.endsWith("]")) {
      arrayAsString = arrayAsString.substring(0, arrayAsString.length() - 1);
    }
    // For [104,105] the brackets are stripped and the split gives {104,105}; an empty array leaves
    // an empty string, which splits into one element, so the result is a single zero byte.
    String[] elems = arrayAsString.split(",");
    byte[] result = new byte[elems.length];
    for (int i = 0; i < elems.length; i++) {
      try {
        result[i] = Byte.parseByte(elems[i]);
      } catch (NumberFormatException e) {
        log.debug("Unable to parse JSON byte array. Invalid element " + elems[i]);
        log.debug("Input string was " + arrayAsString);
      }
    }
    return result;
  }
  
}
