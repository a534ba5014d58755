/*
 * Preference-store transformation that appends one formatted container entry to the
 * "used_containers" value, decoding and re-encoding it with the inherited toText and toBytes
 * helpers.
 */
package com.talnolio.javarebel;

import java.util.Map;

class UsedContainersUpdater extends ByteMapTransformer {

  UsedContainersUpdater(StatisticsImpl statistics, String containerActivityRecord) {
    this.statistics = statistics;
    this.containerName = containerActivityRecord;
  }

  final String containerName;
  final StatisticsImpl statistics;

  @Override
  public void transform(Map<String, byte[]> map) {
    map.put("used_containers", toBytes(StatisticsImpl.appendContainer(containerName, toText(map.get("used_containers")))));
  }

}
