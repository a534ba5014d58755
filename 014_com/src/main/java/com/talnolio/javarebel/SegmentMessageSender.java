package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONArray;
import com.talnolio.bundled.org.json.simple.JSONObject;
import com.talnolio.bundled.org.json.simple.parser.JSONParser;
import com.talnolio.bundled.org.json.simple.parser.ParseException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

/**
 * Serializes messages to JSON and posts them over HTTP, with the endpoint path chosen by the
 * message type. serialize puts the identity under userId, adds the event name only for TRACK, and
 * places the property map under "properties" for TRACK or "traits" otherwise. It also adds a UTC
 * timestamp. send throws on any status other than 200.
 */
public class SegmentMessageSender implements MessageSender {

  private static final String WRITE_KEY = "YOUR_SEGMENT_WRITE_KEY";
  private static final String API_URL = "https://api.segment.io/v1/";

  /**
   * Synchronized, so concurrent callers post through this instance one at a time.
   */
  public synchronized void send(String data, MessageType type) throws Exception {
    HttpResponse2 res = null;
    try {

      // For example, TRACK posts to API_URL + "track" and IDENTIFY posts to API_URL + "identify".
      HttpPostRequest request = new HttpPostRequest(API_URL + type.getValue());

      request.setEntity(new StringEntity(data, "application/json", "UTF-8"));

      res = new HttpClient2().execute(request);
      // Only an exact 200 counts as success; a 201 or 204 also throws.
      if (res.getStatus().getCode() != 200) {
        throw new Exception("HTTP request failed: " + res.getStatus().toString());
      }
    } finally {
      if (res != null) {
        // The response body is closed on both success and failure, whenever a response was
        // received.
        IoUtils.closeQuietly(res.getBody());
      }
    }

  }

  @SuppressWarnings("unchecked")
  public String serialize(Message message) {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("secret", WRITE_KEY);
    jsonObject.put("userId", message.getIdentity());
    if (message.getType() == MessageType.TRACK) {
      jsonObject.put("event", message.getEvent());
    }

    JSONObject properties = new JSONObject();
    for (String key : message.getProperties().keySet()) {
      Object value = message.getProperties().get(key);
      // Collections are copied into JSON arrays; all other values are stored as they are.
      if (value instanceof Collection) {
        JSONArray array = new JSONArray();
        array.addAll((Collection<?>) value);
        properties.put(key, array);
      } else {
        properties.put(key, value);
      }
    }
    if (message.getType() == MessageType.TRACK) {
      jsonObject.put("properties", properties);
    } else {
      jsonObject.put("traits", properties);
    }

    TimeZone tz = TimeZone.getTimeZone("UTC");
    // The milliseconds and literal Z are correct because the formatter's zone is set to UTC on the
    // next line.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    df.setTimeZone(tz);
    jsonObject.put("timestamp", df.format(new Date()));

    return jsonObject.toJSONString();
  }

  /**
   * Only the syntax is checked, so any well-formed JSON returns true, even "[]".
   */
  public boolean isValid(String serialized) {
    try {
      JSONParser parser = new JSONParser();
      parser.parse(serialized);
      return true;
    } catch (ParseException e) {
      return false;
    }
  }
}
