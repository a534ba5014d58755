/*
 * Turns report messages into JSON events and posts them through a direct or a proxied HTTP
 * backend, as each message type chooses. A message can produce an identify event carrying traits,
 * a track event carrying an event name and properties, both, or neither. Before serialization, the
 * supplements may switch the message to a hashed distinct id. One preferences snapshot then serves
 * both events, so both carry the same user id. init must run first to set the target URL, and
 * sends are serialized per instance.
 */
package org.zeroturnaround.javarebel.reporting.backend.impl;

import com.talnolio.javarebel.ConfigProperties;
import com.talnolio.jrebel.bundled.org.json.JSONObject;
import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.backend.ISegmentIOBackendSupplements;
import org.zeroturnaround.javarebel.reporting.backend.MessageBackend;
import org.zeroturnaround.javarebel.reporting.model.IReportMessage;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

public class SegmentIOBackend implements MessageBackend.Lazy {
  public static final Logger log = LoggerFactory.getLogger("SegmentIO");
  private static final String OCTOPUSH_URL = "https://api.vendor.example/v2/event";
  private static final String STAGING_OCTOPUSH_URL = "https://api-staging.vendor.example/v2/event";
  
  /**
   * Both fields become test backends when rebel.test.metrics is true.
   */
  private final SegmentIOBackend$HttpBackend httpBackend;
  /**
   * Null when PROXY_SUPPORTED was false at construction through the public constructor; the same
   * object as httpBackend through the constructor taking one backend.
   */
  private final SegmentIOBackend$HttpBackend proxyHttpBackend;
  private final MetricsStatistics statistics;
  private final Preferences preferences;
  private final ISegmentIOBackendSupplements supplements;

  /**
   * Volatile because init writes it while sends may read it on other threads.
   */
  private volatile String url; // URL is initialized in init method
  
  /**
   * Read only when the public constructor runs, so changing it later affects only instances
   * created afterwards.
   */
  public static boolean PROXY_SUPPORTED = true;
  
  public SegmentIOBackend(MetricsStatistics statistics, Preferences preferences, String mixpanelToken, ISegmentIOBackendSupplements supplements) {
    this(getHttpBackend(false, mixpanelToken), PROXY_SUPPORTED ? getHttpBackend(true, mixpanelToken) : null, preferences, statistics, supplements);    
  }
  
  private static SegmentIOBackend$HttpBackend getHttpBackend(boolean useProxy, String mixpanelToken) {
    // The test flag overrides useProxy, so both slots receive a test backend.
    if (ConfigProperties.getBoolean("rebel.test.metrics", false)) {
      log.info("Using TestBackend for metrics");
      return new SegmentIOBackend$TestBackend();
    } else {
      if (!useProxy) {
        return new SegmentIOBackend$HttpBackend(mixpanelToken);
      } else {
        return new SegmentIOBackend$ProxyHttpBackend(mixpanelToken);
      }
    }    
  }
  
  public SegmentIOBackend(SegmentIOBackend$HttpBackend httpBackend, Preferences preferences, MetricsStatistics statistics, ISegmentIOBackendSupplements supplements) {
    this(httpBackend, httpBackend, preferences, statistics, supplements);
  }
  
  private SegmentIOBackend(SegmentIOBackend$HttpBackend httpBackend, SegmentIOBackend$HttpBackend proxyHttpBackend, Preferences preferences, MetricsStatistics statistics, ISegmentIOBackendSupplements supplements) {
    this.httpBackend = httpBackend;
    this.proxyHttpBackend = proxyHttpBackend;
    this.statistics = statistics;
    this.preferences = preferences;
    this.supplements = supplements;
  }
  
  @Override
  public void init(boolean staging) {
    // rebel.mixpanel.url, when set, overrides both the staging and the production default.
    url = ConfigProperties.getString("rebel.mixpanel.url", staging? STAGING_OCTOPUSH_URL : OCTOPUSH_URL);
  }
  
  @Override
  public void sendMessage(IReportMessage message) throws Exception {
    // Runs before the snapshot is taken, so the snapshot reflects whatever state it leaves in
    // preferences.
    this.switchToHashDistinctIdIfRequired(message);
    PreferencesSnapshot pref = this.preferences.snapshot();
    // The two checks are independent and identify goes first; the track check receives the live
    // preferences instead of the snapshot.
    if (message.getType().shouldIdentify(message.getLicenseInfo())) {
      sendMessage(message, pref, SegmentIOBackend$METHOD.IDENTIFY);
    }
    if (message.getType().shouldTrack(message.getLicenseInfo(), this.preferences)) {
      sendMessage(message, pref, SegmentIOBackend$METHOD.TRACK);
    }
  }
  
  private void sendMessage(IReportMessage message, PreferencesSnapshot pref, SegmentIOBackend$METHOD method) throws Exception {
    final String msg = marshal(message, pref, method);
    sendMessage(msg, method, message.getType().useProxy());    
  }

  private void switchToHashDistinctIdIfRequired(IReportMessage message) {
    supplements.switchToHashDistinctIdIfRequired(message, preferences);
  }
  
  /**
   * Synchronized, so only one backend request per instance is in flight at a time.
   */
  private synchronized void sendMessage(String msg, SegmentIOBackend$METHOD method, boolean useProxy) throws Exception {
    log.trace("Sending segmentIO message: {}, {}", method, msg);
    if (useProxy) {
      proxyHttpBackend.sendMessage(url, msg, method.getMethod());
    } else {
      httpBackend.sendMessage(url, msg, method.getMethod());
    }    
  }
  
  private String marshal(IReportMessage message, PreferencesSnapshot pref, SegmentIOBackend$METHOD method) {
    JSONObject json = new JSONObject();
    json.put("userId", message.getId(pref));
    json.put("id.type", message.getDistinctIdType(pref));
    json.put("type", method.getMethod());
    // IDENTIFY and any other method build traits. The identify info is layered over the identify
    // properties, so on a shared key the identify info value wins.
    switch (method) {
    case TRACK:      
      json.put("event", message.getType().getName());
      json.put("properties", addProperties(new JSONObject(), message.getTrackProperties()));
      break;
    case IDENTIFY:
    default:
      JSONObject props = addProperties(
          addProperties(
              new JSONObject(), message.getIdentifyProperties()), message.getIdentifyInfo(message, pref, statistics));
      json.put("traits", props);
    }
    String timestamp = message.getTimestamp();
    // The timestamp key is left out entirely when the message has none.
    if(timestamp != null){
        json.put("timestamp", timestamp);
    }
    return json.toString();
  }
  
  /**
   * A null map leaves json unchanged; the same object is returned, which allows the nested
   * chaining above.
   */
  private static <T> JSONObject addProperties(JSONObject json, Map<String, T> props) {
    if (props != null) {
      for (Map.Entry<String, T> e : props.entrySet()) {
        // Nulls become JSONObject.NULL because org.json drops a key put with a plain null, so the
        // key is kept with an explicit JSON null instead.
        json.put(e.getKey(), e.getValue() == null ? JSONObject.NULL : e.getValue());
      }
    }
    return json;
  }

}
