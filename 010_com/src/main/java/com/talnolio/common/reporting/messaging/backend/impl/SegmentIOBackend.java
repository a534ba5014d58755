/*
 * Posts report messages as JSON to an HTTP tracking endpoint. sendMessage builds the target URL
 * from the base URL plus the message's method, serialises the message with marshal and throws
 * unless the reply status is 200. marshal puts the write key, user id, the event name for track
 * calls, and the message values as properties or traits into one JSON object stamped with the
 * current UTC time. isValid only checks that a string parses as JSON.
 */
package com.talnolio.common.reporting.messaging.backend.impl;

import com.talnolio.common.reporting.messaging.backend.MessageBackend;
import com.talnolio.common.reporting.messaging.model.ReportMessage;

import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SegmentIOBackend implements MessageBackend {

  private static final String SECRET = "YOUR_SEGMENT_WRITE_KEY";

  private final String url;

  public SegmentIOBackend(String url) {
    this.url = url;
  }

  public SegmentIOBackend() {
    this("https://api.segment.io/v1/");
  }

  /**
   * Synchronized, so one instance sends one request at a time; the response entity is consumed in
   * the finally block, so the response is fully read even when a non-200 status throws.
   */
  public synchronized int sendMessage(ReportMessage message) throws Exception {
    HttpResponse response = null;
    int statusCode = 0;
    try {
      // The method is appended directly to the base URL, so the base URL must end with a path
      // separator, as the default one does.
      HttpPost post = new HttpPost(url + message.getMethod());
      post.setEntity(new StringEntity(marshal(message), "application/json", "UTF-8"));

      HttpClient client = new DefaultHttpClient();
      response = client.execute(post);
      statusCode = response.getStatusLine().getStatusCode();
      if (statusCode != HttpStatus.SC_OK) {
        throw new Exception("HTTP request failed: " + response.getStatusLine().toString());
      }
    } finally {
      if (response != null) {
        EntityUtils.consume(response.getEntity());
      }
    }
    return statusCode;
  }

  public String marshal(ReportMessage message) throws Exception {
    // Rejects a null message, a missing id, or the UNKNOWN placeholder that license-based messages
    // return when no guid exists, before anything is sent.
    if (message == null || message.getId() == null || "UNKNOWN".equals(message.getId())) {
      throw new InvalidParameterException("License should not be empty");
    }

    JSONObject obj = new JSONObject();
    obj.put("secret", SECRET);
    obj.put("userId", message.getId());

    if (message.getMethod() == ReportMessage.METHOD.TRACK) {
      obj.put("event", message.getName());
    }

    JSONObject props = new JSONObject();

    for (String key : message.getProperties().keySet()) {
      Object valOb = message.getProperties().get(key);
      // Collection values are copied into a JSONArray so they serialise as JSON arrays; any other
      // value is stored as it is.
      if (valOb instanceof java.util.Collection) {
        JSONArray arr = new JSONArray();
        arr.addAll((Collection) valOb);
        props.put(key, arr);
      } else {
        props.put(key, valOb);
      }
    }

    // Track calls carry the values as properties; every other method sends them as traits.
    if (message.getMethod() == ReportMessage.METHOD.TRACK) {
      obj.put("properties", props);
    } else {
      obj.put("traits", props);
    }

    TimeZone tz = TimeZone.getTimeZone("UTC");
    // Millisecond precision with a literal Z suffix; the formatter's zone is set to UTC first, so
    // the suffix matches the formatted time.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    df.setTimeZone(tz);
    obj.put("timestamp", df.format(new Date()));
    return obj.toJSONString();
  }

  public boolean isValid(String messageString) {
    try {
      JSONParser parser = new JSONParser();
      parser.parse(messageString);
    } catch (ParseException ignored) {
      return false;
    }
    return true;
  }
}
