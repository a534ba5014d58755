/*
 * Holds a version's checksum, time-added value and deployment server, loaded from a map and
 * written out as properties.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Properties;

public class VersionInfo {
    private String checksum;
    private Long   added;
    private String serverDeployed;

    public VersionInfo() {
    }

    public VersionInfo(Map map) {
        // Missing keys leave the matching fields null; checksum and serverDeployed must be strings
        // or the casts throw ClassCastException.
        loadFrom(map);
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public Long getAdded() {
        return added;
    }

    public void setAdded(Long added) {
        this.added = added;
    }

    public String getServerDeployed() {
        return serverDeployed;
    }

    public void setServerDeployed(String serverDeployed) {
        this.serverDeployed = serverDeployed;
    }

    public Properties toProperties() {
        // Null fields are left out, so an empty info gives empty properties, and an added value of
        // 42 is stored as "42".
        Properties props = new Properties();
        if (checksum != null) {
            props.setProperty("checksum", checksum);
        }
        if (added != null) {
            props.setProperty("added", added.toString());
        }
        if (serverDeployed != null) {
            props.setProperty("serverDeployed", serverDeployed);
        }
        return props;
    }

    private void loadFrom(Map map) {
        this.checksum = (String) map.get("checksum");
        this.added = BooleanParams.toLong(map.get("added"));
        this.serverDeployed = (String) map.get("serverDeployed");
    }

    public String toString() {
        return "VersionInfo [checksum=" + checksum + ", added=" + added + ", serverDeployed=" + serverDeployed + "]";
    }

}
