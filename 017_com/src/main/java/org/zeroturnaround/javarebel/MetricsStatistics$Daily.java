/*
 * Read-only view of one day's metrics: integer counts keyed by stat type, raw property and plugin
 * maps, a date string, and averaged timings.
 */
package org.zeroturnaround.javarebel;

import java.util.Map;

public interface MetricsStatistics$Daily {

	public int getStat(MetricsStatistics$DailyStatType key);

	public Map getProperties();

	public Map getPluginInfo();

	public String getDate();

	public String getDevelopmentPattern();

	public int getAverageTimeByDeploy();

	public int getAverageTimeByStart();

	public int getAverageTimeSavedByDeploy();

	public int getAverageTimeSavedByStart();
}
