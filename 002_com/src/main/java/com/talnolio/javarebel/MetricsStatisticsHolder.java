/*
 * Builds the shared statistics object when this class is first initialized. It uses a no-op
 * implementation if stats are disabled and the provider's instance otherwise, and it reads the
 * setting only once.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.javarebel.reporting.stats.NopMetricsStatistics;

final class MetricsStatisticsHolder {

  private MetricsStatisticsHolder() {
  }

  static final MetricsStatistics INSTANCE = createStatistics();

  private static MetricsStatistics createStatistics() {
    if (!PluginConfig.isStats()) {
      return new NopMetricsStatistics();
    }
    return MetricsStatisticsProvider.getInstance();
  }
}
