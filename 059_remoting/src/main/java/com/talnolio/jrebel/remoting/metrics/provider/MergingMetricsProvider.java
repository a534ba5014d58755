package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The metrics of several servers as one: a key to merge is true where any server says true; any
 * other key keeps the first server's value.
 */
public class MergingMetricsProvider implements AdditionalMetricsPropertiesProvider {

  private final Set<String> mergeKeys;
  private final List<RemoteServerMetricsProvider> origins;

  public MergingMetricsProvider(Set<String> mergeKeys, List<RemoteServerMetricsProvider> origins) {
    this.mergeKeys = mergeKeys;
    this.origins = origins;
  }

  public Map<String, Object> get() {
    Map<String, Object> merged = new HashMap<String, Object>();
    for (RemoteServerMetricsProvider origin : origins) {
      for (Map.Entry<String, Object> entry : origin.get().entrySet()) {
        if (mergeKeys.contains(entry.getKey())) {
          merged.put(entry.getKey(), Boolean.TRUE.equals(merged.get(entry.getKey())) || Boolean.parseBoolean(String.valueOf(entry.getValue())));
        } else if (!merged.containsKey(entry.getKey())) {
          merged.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return merged;
  }
}
