/*
 * A transaction step that generates and stores a random installation GUID only when the map has
 * none. An existing value is never overwritten.
 */
package com.talnolio.javarebel;

import java.util.Map;

final class GuidStorer extends ByteMapTransformer {

    @Override
    public void storeGuid(Map<String, byte[]> map) {
        if (map.get("jr_installation_guid") == null) {
            map.put("jr_installation_guid", toBytes(BytesUtil.randomToken()));
            InstallationGuid.log.log("Current installation GUID is " + fromBytes(map.get("jr_installation_guid")));
        }
    }

}
