package com.talnolio.javarebel;

import java.util.Map;

final class InstallationGuidStore extends AbstractDumper {

  public void update(Map map) {
    if (map.get("jr_installation_guid") == null) {
      map.put("jr_installation_guid", toBytes(ByteCodec.randomString()));

      InstallationGuid.getLogger().log("Current installation GUID is " + toText((byte []) map.get("jr_installation_guid")));
    }
  }
}
