/*
 * Holds one day's record: its id, eleven long field slots and a property map built on first use
 * from tables shared through StatsHolder.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class DayHolder {
	int id;
	int propertiesId;
	Map properties;
	long[] fieldData;
	byte[] unknownData;
	
	public DayHolder(int dayId) {
		id = dayId;
		fieldData = new long[11];
	}

	/**
	 * A propertiesId of 0 means no properties. Otherwise it is a 1-based row in propertiesTable,
	 * whose entries pair 1-based string indices, so records {3,5} map strings[2] to strings[4].
	 */
	void initProperties(StatsHolder statsHolder) {
		if (properties == null) {
			int propId = propertiesId;
			if (propId == 0) {
				properties = Collections.EMPTY_MAP;
			}
			else {
				properties = createPropertiesMap(statsHolder.propertiesTable[propId - 1], statsHolder.stringTable);
			}
		}
	}

	private Map createPropertiesMap(int[] records, String[] strings) {
		int count = records.length / 2;
		Map map = new HashMap();
		for (int i = 0; i < count; i++) {
			map.put(strings[records[2 * i] - 1], strings[records[2 * i + 1] - 1]);
		}
		return map;
	}
	
}
