/*
 * Finds the JAVA_HOME a WebSphere Liberty server is set up with by parsing its env files, without
 * running any script. Three files are read in order: etc/server.env and etc/default.env under the
 * install, then usr/servers/<serverName>/server.env. They are merged so that a key in a later file
 * replaces the same key from an earlier one. Instances are created only through fromServerConfig.
 */
package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.jrebel.client.logger.Log;

public class WASLibertyVariables {

    private static final Log log = Log.getInstance(WASVariables.class);

    private final File serverHome;
    private final String serverName;

    private WASLibertyVariables(File serverHome, String serverName) {
        this.serverHome = serverHome;
        this.serverName = serverName;
    }

    public static WASLibertyVariables fromServerConfig(File serverHome, String serverName) {
        return new WASLibertyVariables(serverHome, serverName);
    }

    public Maybe<String> getJavaHome() {
        Map<String, String> libertyConfig = readConfig();
        log.debug("webSphere liberty properties: {}", libertyConfig);
        // An absent key maps to null and so to none.
        return Maybe.nullable(libertyConfig.get("JAVA_HOME"));
    }

    private Map<String, String> readConfig() {

        // Order decides precedence. If etc/server.env sets JAVA_HOME=/a and the server's own
        // server.env sets JAVA_HOME=/b, the result is /b.
        List<File> files = Arrays.asList(
                new File(serverHome, "etc/server.env"),
                new File(serverHome, "etc/default.env"),
                new File(serverHome, String.format("usr/servers/%s/server.env", serverName)));

        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (File file : files) {
            properties.putAll(readProperties(file));
        }
        return properties;
    }

    private Map<String, String> readProperties(File file) {
        // A missing file adds nothing. A read failure is logged and also adds nothing.
        if (!file.exists()) return Collections.emptyMap();

        List<String> lines;
        try {
            lines = FileUtils.readLines(file, "UTF-8");
            return parseProperties(lines);
        } catch (IOException e) {
            log.warn("Unable to read properties: {}", file, e);
        }
        return Collections.emptyMap();
    }

    private Map<String, String> parseProperties(List<String> lines) {
        Map<String, String> map = new LinkedHashMap<String, String>();

        for (String line : lines) {
            // Lines are trimmed, and those starting with # are skipped. Lines without "=",
            // including blank ones, are dropped. Splitting with limit 2 keeps later "=" in the
            // value, so "A = b=c" gives key "A" and value "b=c".
            line = line.trim();
            if (line.startsWith("#")) {
                continue;
            }

            final String[] value = line.split("=", 2);
            if (value.length == 2) {
                map.put(value[0].trim(), value[1].trim());
            }
        }

        return map;
    }
}
