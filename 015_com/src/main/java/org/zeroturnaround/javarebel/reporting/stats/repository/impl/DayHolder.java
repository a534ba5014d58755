/*
 * Holds one day's record: its id, a fixed array of numeric fields, raw bytes and a property map
 * that is built lazily from the string and property tables shared through a StatsHolder.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class DayHolder {

  int id;
  int propertiesId;
  long[] fieldData;
  byte[] unknownData;
  Map<String, String> properties;

  public DayHolder(int id) {
    this.id = id;
    this.fieldData = new long[11];
  }

  void initProperties(StatsHolder stats) {
    if (this.properties == null) {
      // A propertiesId of 0 means no properties; otherwise it is a 1-based row in
      // stats.propertiesTable, so 3 reads row 2, and the map is built only once.
      if (propertiesId == 0) {
        this.properties = Collections.emptyMap();
      } else {
        this.properties = createPropertiesMap(stats.propertiesTable[propertiesId - 1], stats.stringTable);
      }
    }
  }

  // data holds 1-based indices into strings as key/value pairs
  private Map<String, String> createPropertiesMap(int[] data, String[] strings) {
    int size = data.length / 2;
    Map<String, String> properties = new HashMap<>();

    // An odd trailing entry is dropped: a data length of 5 gives size 2, so only pairs (0,1) and
    // (2,3) are used.
    for (int i = 0; i < size; i++) {
      properties.put(strings[data[2 * i] - 1], strings[data[2 * i + 1] - 1]);
    }

    return properties;
  }
}
