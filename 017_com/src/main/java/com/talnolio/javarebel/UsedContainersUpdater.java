/*
 * Applied to a preferences map, it decodes the stored used-containers string, appends this
 * container's record and stores it back encoded.
 */
package com.talnolio.javarebel;

import java.util.Map;

class UsedContainersUpdater extends AbstractDumper {

  final String containerName;

  final StatisticsImpl owner;

  UsedContainersUpdater(StatisticsImpl owner, String containerName) {
    super();
    this.owner = owner;
    this.containerName = containerName;
  }

  public void apply(Map m) {
    String containers = decodeString((byte[]) m.get("used_containers"));
    m.put("used_containers", encodeString(StatisticsImpl.appendContainer(containerName, containers)));
  }
}
