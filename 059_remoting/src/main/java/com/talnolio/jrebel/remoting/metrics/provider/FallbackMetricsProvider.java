package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Map;

/** The first provider's metrics, or the second's where the first gives none. */
public class FallbackMetricsProvider implements AdditionalMetricsPropertiesProvider {

  private final AdditionalMetricsPropertiesProvider primary;
  private final AdditionalMetricsPropertiesProvider fallback;

  public FallbackMetricsProvider(AdditionalMetricsPropertiesProvider primary, AdditionalMetricsPropertiesProvider fallback) {
    this.primary = primary;
    this.fallback = fallback;
  }

  public Map<String, Object> get() {
    Map<String, Object> values = primary.get();
    return values.isEmpty() ? fallback.get() : values;
  }
}
