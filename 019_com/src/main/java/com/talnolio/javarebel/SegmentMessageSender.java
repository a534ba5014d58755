/*
 * Serializes messages into JSON objects and posts them to an HTTP API whose path ends with the
 * message type. serialize adds the write key, the user id, the property map and a UTC timestamp.
 * send posts the string it is given and throws on any status other than 200, leaving retries to
 * callers such as ActivationMessageSender.
 */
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

public class SegmentMessageSender implements MessageSender {

  private static final String WRITE_KEY = "YOUR_SEGMENT_WRITE_KEY";

  private static final String API_URL = "https://api.segment.io/v1/";

  @Override
  @SuppressWarnings("unchecked")
  public synchronized void send(String json, MessageType type) throws Exception {
    String url = API_URL + type.getValue();
    HttpPostRequest post = new HttpPostRequest(url);
    post.setEntity(new TextEntity(json, "application/json", "UTF-8"));

    SegmentHttpClient c = new SegmentHttpClient();
    HttpResult res = c.execute(post);
    if (res.getStatusLine().getStatusCode() != 200) {
      throw new Exception("HTTP request failed: " + res.getStatusLine().toString());
    }
  }

  @SuppressWarnings("unchecked")
  public String serialize(Message message) {
    JSONObject json = new JSONObject();
    json.put("secret", WRITE_KEY);
    json.put("userId", message.getUserId());

    // Only TRACK messages get an event field.
    if (message.getType() == MessageType.TRACK) {
      json.put("event", message.getEventName());
    }

    JSONObject props = new JSONObject();

    for (String name : message.getProperties().keySet()) {
      Object value = message.getProperties().get(name);
      // Collections are copied into a JSONArray so that they serialize as JSON arrays; other
      // values are put as they are.
      if (value instanceof Collection) {
        JSONArray array = new JSONArray();
        array.addAll((Collection) value);
        props.put(name, array);
      } else {
        props.put(name, value);
      }
    }

    // The same property object goes under properties for TRACK and under traits for IDENTIFY.
    if (message.getType() == MessageType.TRACK) {
      json.put("properties", props);
    } else {
      json.put("traits", props);
    }

    TimeZone tz = TimeZone.getTimeZone("UTC");
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
    df.setTimeZone(tz);
    json.put("timestamp", df.format(new Date()));

    return json.toJSONString();
  }

  @Override
  public boolean isValidJson(String json) {
    try {
       JSONParser parser = new JSONParser();
       parser.parse(json);
    }
    catch (ParseException ex) {
      return false;
    }

    return true;
  }
}
