package com.talnolio.jrebel.remoting.metrics.provider;

import java.util.Map;

/**
 * Supplies extra properties that go along with an IDE stats message.
 */
public interface AdditionalMetricsPropertiesProvider {

  Map<String, Object> get();
}
