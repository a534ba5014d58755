/*
 * Writes each added property item to RedeployStats as a property line, with every colon in both
 * the context and the value turned into an underscore first.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;

class PropertyStatsListener implements StatisticsCollector.ItemAddedListener {

  final RedeployStats stats;

  PropertyStatsListener(RedeployStats stats) {
    this.stats = stats;
  }

  public void itemAdded(String context, String value) {
    context = context.replace(':', '_');
    value = value.replace(':', '_');
    stats.writePropertyLine(context, value);
  }

  public String getType() {
    return "property";
  }
}
