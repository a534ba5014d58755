/*
 * Sends usage reports to an analytics HTTP API. format turns a report into JSON: track events get
 * an event name and properties, while other categories put the same data under traits, and every
 * payload gets a UTC ISO-8601 timestamp. send posts that JSON to a path chosen by the category
 * value and throws on any status other than 200.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONArray;
import com.talnolio.bundled.org.json.simple.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

public class SegmentMessageSender implements MessageSender {

  /**
   * Being synchronized, concurrent callers send one at a time. The finally block consumes the
   * response entity even when the status check throws.
   */
  public synchronized void send(String data, MessageType category) throws Exception {
    HttpResponse response = null;
    try {
      HttpPost post = new HttpPost("https://api.segment.io/v1/" + category.getValue());
      post.setEntity(new StringEntity(data, "application/json", "UTF-8"));
      HttpClient client = new HttpClient();
      response = client.execute(post);
      if (response.getStatusLine().getStatusCode() != 200) {
        throw new Exception("HTTP request failed: " + response.getStatusLine().toString());
      }
    } finally {
      if (response != null) {
        EntityUtils.consume(response.getEntity());
      }
    }
  }

  public String format(UsageReport report) {
    JSONObject r = new JSONObject();
    r.put("secret", "SEGMENT_SECRET_PLACEHOLDER");
    r.put("userId", report.getUser());

    if (report.getCategory() == MessageType.TRACK) {
      r.put("event", report.getName());
    }
    JSONObject properties = new JSONObject();
    for(String key : (Set<String>) report.getData().keySet()) {
      Object value = report.getData().get(key);
      // Collections are copied into a JSONArray so they serialize as JSON arrays.
      if (value instanceof Collection) {
        JSONArray array = new JSONArray();
        array.addAll((Collection) value);
        properties.put(key, array);
      } else {
        properties.put(key, value);
      }
    }
    if (report.getCategory() == MessageType.TRACK) {
      r.put("properties", properties);
    } else {
      r.put("traits", properties);
    }
    // ISO-8601 timestamp in UTC
    TimeZone tz = TimeZone.getTimeZone("UTC");
    // A new formatter is built on each call, since SimpleDateFormat is not thread-safe.
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    df.setTimeZone(tz);

    r.put("timestamp", df.format(new Date()));
    return r.toJSONString();
  }
}
