package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Collections;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.javarebel.preferences.Preferences;

/**
 * The remote servers' metrics as last fetched, kept in the preferences with the time of the fetch;
 * stale after a day.
 */
public class CachedMetricsProvider implements AdditionalMetricsPropertiesProvider {

  private static final String KEY_VALUES = "remote.metrics.cache";
  private static final String KEY_UPDATED = "remote.metrics.cache.updated";
  private static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;

  private final Preferences prefs;

  public CachedMetricsProvider(Preferences prefs) {
    this.prefs = prefs;
  }

  public boolean shouldUpdate() {
    return System.currentTimeMillis() - prefs.getLong(KEY_UPDATED, 0L) > MAX_AGE_MILLIS;
  }

  /** Stores what the provider gives; nothing is stored, and false returned, when it gives nothing. */
  public boolean updateCacheValues(AdditionalMetricsPropertiesProvider provider) {
    Map<String, Object> values = provider.get();
    if (values.isEmpty()) {
      return false;
    }
    prefs.put(KEY_VALUES, JSONObject.toJSONString(values));
    prefs.putLong(KEY_UPDATED, System.currentTimeMillis());
    return true;
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> get() {
    Object values = JSONValue.parse(prefs.get(KEY_VALUES, "{}"));
    return values instanceof Map ? (Map<String, Object>) values : Collections.<String, Object>emptyMap();
  }
}
