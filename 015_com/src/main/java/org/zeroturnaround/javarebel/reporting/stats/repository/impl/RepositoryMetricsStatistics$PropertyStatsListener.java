/*
 * Stores a reported key/value pair in the current day's properties, with colons turned into
 * underscores in both. It flushes only when the stored value is new or different, so repeated
 * identical reports cause no flush.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Map;

import org.zeroturnaround.javarebel.StatisticsCollector.ItemAddedListener;

class RepositoryMetricsStatistics$PropertyStatsListener implements ItemAddedListener
{
  final RepositoryMetricsStatistics statistics;
  
  RepositoryMetricsStatistics$PropertyStatsListener(RepositoryMetricsStatistics statistics)
  {
    this.statistics = statistics;
  }
  
  public void itemAdded(String type, String property)
  {
    // For example, type "os:name" becomes key "os_name".
    String key = type.replace(':', '_');
    String value = property.replace(':', '_');
    
    Map<String, String> properties = this.statistics.repository.getDailyProperties(StatisticsTime.getCurrentDayId());
    String existingValue = properties.get(key);
    if ((existingValue == null) || (!value.equals(existingValue)))
    {
      properties.put(key, value);
      this.statistics.flush();
    }
  }
  
  public String getType()
  {
    return "property";
  }
}
