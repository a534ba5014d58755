/*
 * Declares a store of long counters, some shared and some keyed by a day number and DailyFieldId,
 * plus a string property map per day, with commit reporting success as a boolean.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.util.Map;

public interface StatisticsRepository {
	
	public static final int VALUE_MISSING = -1;

	long getCommonField(CommonFieldId id);

	void setCommonField(CommonFieldId id, long l);

	void incrementCommonField(CommonFieldId id, long step);

	long getDailyField(long day, DailyFieldId id);

	long getDailyField(long day, DailyFieldId id, long defaultValue);

	void setDailyField(long day, DailyFieldId id, long value);

	void incrementDailyField(long day, DailyFieldId id, long l);
	
	boolean isDailyInfoExists(long day);

	Map getDailyProperties(long day);

	void setDailyProperties(long day, Map properties);

	/**
	 * MigrationHelper deletes its source files only when this returns true.
	 */
	boolean commit();
	
	long getLoadTimeInMillis();
}
