/*
 * Turns report messages into JSON events and sends them to an endpoint through an HttpBackend.
 * init picks the endpoint URL and must run before sendMessage, which reads it. For each message,
 * the supplements first adjust the distinct id, then one preferences snapshot is taken. Depending
 * on the message type, an identify event, a track event or both are marshalled into JSON strings.
 * All network sends pass through one synchronized method.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.jrebel.bundled.org.json.JSONObject;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import com.talnolio.javarebel.conf.RebelConf;
import org.zeroturnaround.javarebel.reporting.backend.ISegmentIOBackendSupplements;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class SegmentIOBackendLite implements MessageBackend.Lazy {
  private final SegmentIOBackendLite$HttpBackend httpBackend;
  private final MetricsStatistics statistics;
  private final Preferences preferences;
  private final ISegmentIOBackendSupplements supplements;

  public static final Logger log = LoggerFactory.getLogger("SegmentIO");

  /**
   * Event endpoint, chosen in {@link #init(boolean)}.
   */
  private volatile String url;

  private final static String OCTOPUSH_URL          = "https://api.vendor.example/v2/event";
  private final static String STAGING_OCTOPUSH_URL  = "https://api-staging.vendor.example/v2/event";

  /**
   * Creates the backend.
   *
   * @param statistics statistics provider
   */
  public SegmentIOBackendLite(MetricsStatistics statistics, Preferences preferences, String apiToken, ISegmentIOBackendSupplements supplements) {
    this(getHttpBackend(false, apiToken), preferences, statistics, supplements);
  }

  private static SegmentIOBackendLite$HttpBackend getHttpBackend(boolean online, String apiToken) {
    // When rebel.test.metrics is true, messages are only logged and collected in TestBackend.DATA;
    // otherwise the token goes to a real HttpBackend.
    if (RebelConf.getBooleanOrDefault("rebel.test.metrics", false)) {
      log.info("Using TestBackend for metrics");
      return new SegmentIOBackendLite$TestBackend();
    } else {
      return new SegmentIOBackendLite$HttpBackend(apiToken);
    }
  }

  public SegmentIOBackendLite(SegmentIOBackendLite$HttpBackend httpBackend, Preferences preferences, MetricsStatistics statistics, ISegmentIOBackendSupplements supplements) {
    this.httpBackend = httpBackend;
    this.statistics = statistics;
    this.preferences = preferences;
    this.supplements = supplements;
  }

  // The rebel.mixpanel.url system property overrides the chosen endpoint
  @Override
  public void init(boolean staging) {
    // Until this runs url is null; volatile makes the value set here visible to threads that send
    // later.
    this.url = RebelConf.getString("rebel.mixpanel.url", staging ? STAGING_OCTOPUSH_URL : OCTOPUSH_URL);
  }

  @Override
  public void sendMessage(IReportMessage message) throws Exception {
    // Runs before the snapshot is taken, so any preference change it makes is seen by both events.
    switchToHashDistinctIdIfRequired(message);
    PreferencesSnapshot snapshot = preferences.snapshot();
    // A message yields zero, one or two requests, identify always before track; an exception from
    // identify skips track.
    if (message.getType().shouldIdentify(message.getLicenseInfo())) {
      sendMessage(message, snapshot, SegmentIOBackendLite$METHOD.IDENTIFY);
    }
    // shouldTrack is given the live preferences, not the snapshot used for the payload.
    if (message.getType().shouldTrack(message.getLicenseInfo(), preferences)) {
      sendMessage(message, snapshot, SegmentIOBackendLite$METHOD.TRACK);
    }
  }

  private void sendMessage(IReportMessage message, PreferencesSnapshot snapshot, SegmentIOBackendLite$METHOD method) throws Exception {
    sendMessage(marshal(message, snapshot, method), method, message.getType().useProxy());
  }

  private void switchToHashDistinctIdIfRequired(IReportMessage message) {
    supplements.switchToHashDistinctIdIfRequired(message, preferences);
  }

  /**
   * Synchronized on this instance, so concurrent callers send one at a time.
   */
  private synchronized void sendMessage(String message, SegmentIOBackendLite$METHOD method, boolean useProxy) throws Exception {
    log.trace("Sending segmentIO message: {}, {}", method, message);
    httpBackend.sendMessage(this.url, message, method.getMethod());
  }

  /**
   * Example: a TRACK message named Foo with properties {a=1} and timestamp t becomes
   * {"userId":id,"id.type":idType,"type":"track","event":"Foo","properties":{"a":1},"timestamp":t}.
   */
  private String marshal(IReportMessage message, PreferencesSnapshot snapshot, SegmentIOBackendLite$METHOD method) {
    JSONObject jsonMessage = new JSONObject();
    jsonMessage.put("userId", message.getId(snapshot));
    jsonMessage.put("id.type", message.getDistinctIdType(snapshot));
    jsonMessage.put("type", method.getMethod());

    switch (method) {
      case TRACK:
        jsonMessage.put("event", message.getType().getName());
        jsonMessage.put("properties", addProperties(new JSONObject(), message.getTrackProperties()));
        break;
      default:
        // IDENTIFY writes identify properties first and identify info second into traits, so on a
        // shared key the info value wins.
        jsonMessage.put("traits", addProperties(addProperties(new JSONObject(), message.getIdentifyProperties()), message.getIdentifyInfo(message, snapshot, statistics)));
    }

    String timestamp = message.getTimestamp();
    // With a null timestamp the key is left out entirely.
    if (timestamp != null) {
      jsonMessage.put("timestamp", timestamp);
    }

    return jsonMessage.toString();
  }

  private static<T> JSONObject addProperties(JSONObject json, Map<String, T> properties) {
    if (properties != null) {
      for (Map.Entry<String, T> entry : properties.entrySet()) {
        // JSONObject.put with a Java null would drop the key, so null values are written as
        // JSONObject.NULL to keep them as JSON null; a null map leaves json unchanged.
        json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
      }
    }
    return json;
  }
}
