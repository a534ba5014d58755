/*
 * Adds a random, encoded installation GUID to a preferences map only when the key is absent, so an
 * existing GUID is never replaced.
 */
package com.talnolio.javarebel;

import java.util.Map;

final class InstallationGuidStore extends AbstractDumper {

  public void apply(Map map) {
    if (map.get("jr_installation_guid") == null) {
      map.put("jr_installation_guid", encodeString(ByteCodec.randomString()));

      InstallationGuid.getLogger().log("Current installation GUID is " + decodeString((byte []) map.get("jr_installation_guid")));
    }
  }
}
