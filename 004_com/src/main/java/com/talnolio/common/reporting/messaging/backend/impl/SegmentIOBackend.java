/*
 * Posts report messages as JSON over HTTP. sendMessage appends the message's method to the base
 * URL, marshals the body, and applies any proxy the client adapter reports for that URL. It treats
 * any status other than 200 as a failure. marshal builds the JSON from the message id, event name,
 * properties and a UTC timestamp. isValid only checks that a string parses.
 */
package com.talnolio.common.reporting.messaging.backend.impl;

import com.talnolio.common.reporting.messaging.backend.MessageBackend;
import com.talnolio.common.reporting.messaging.model.ReportMessage;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class SegmentIOBackend implements MessageBackend {
  private static final String SECRET = "<SEGMENT_SECRET>";

  private final String url;

  /**
   * The method is appended straight onto this address, so it needs its own trailing slash, as the
   * default has.
   */
  public SegmentIOBackend(String url) {
    this.url = url;
  }

  public SegmentIOBackend() {
    this("https://api.segment.io/v1/");
  }

  /**
   * Synchronized, so one instance sends one request at a time, with a new client for each call.
   * Returns 200 on success. Any other status throws with the status line, after finally has
   * consumed the response body so the connection is released.
   */
  public synchronized int sendMessage(ReportMessage message) throws Exception {
    HttpResponse response = null;
    int statusCode = 0;
    try {
      HttpPost post = new HttpPost(url + message.getMethod());
      post.setEntity(new StringEntity(marshal(message), "application/json", "UTF-8"));
      HttpClient client = new DefaultHttpClient();
      setProxy(client);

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

  /**
   * If the proxy lookup or the cast of its address fails, the error is traced and the request goes
   * without a proxy.
   */
  private void setProxy(HttpClient client) {
    try {
      Proxy proxy = JRebelClientAdapter.getInstance().getProxy(new URI(url));
      if (proxy != null) {
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(address.getHostName(), address.getPort()));
      }
    } catch (Exception e) {
      JRebelClientAdapter.getInstance().trace("Usage stats sending failed while setting proxy with " + e.getMessage());
    }
  }

  public String marshal(ReportMessage message) throws Exception {
    // A null message, a null id or the EMPTY placeholder id is rejected before any request is
    // built, so messages without an id are never posted.
    if (message == null || message.getId() == null || ReportMessage.EMPTY.equals(message.getId())) {
      throw new InvalidParameterException("License should not be empty");
    }

     JSONObject obj = new JSONObject();
    obj.put("secret", SECRET);
    obj.put("userId", message.getId());
    // Only track messages carry an event name and put their properties under properties. Identify
    // messages put the same map under traits.
    if (message.getMethod() == ReportMessage.METHOD.TRACK) {
      obj.put("event", message.getName());
    }

    JSONObject props = new JSONObject();

    for (String key : message.getProperties().keySet()) {
      Object value = message.getProperties().get(key);
      // Collections are copied into a JSON array so they serialize as arrays. Other values are put
      // as they are and left to the JSON library.
      if (value instanceof Collection) {
        JSONArray arr = new JSONArray();
        arr.addAll(((Collection) value));
        props.put(key, arr);
      } else {
        props.put(key, value);
      }
    }
    if (message.getMethod() == ReportMessage.METHOD.TRACK) {
      obj.put("properties", props);
    } else {
      obj.put("traits", props);
    }

    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The zone
    // is fixed to UTC so the literal Z suffix is accurate.
    TimeZone tz = TimeZone.getTimeZone("UTC");
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
    df.setTimeZone(tz);

    obj.put("timestamp", df.format(new Date()));

    return obj.toJSONString();

  }

  /**
   * Returns false only on a parse error, so any well-formed JSON value counts as valid.
   */
  public boolean isValid(String messageString) {
    JSONParser parser = new JSONParser();
    try {
      parser.parse(messageString);
    } catch (ParseException e) {
      return false;
    }
    return true;
  }
}
