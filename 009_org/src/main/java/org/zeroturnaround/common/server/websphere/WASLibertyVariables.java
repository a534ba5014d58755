/*
 * Looks up JAVA_HOME for a WebSphere Liberty server by reading its env files afresh on each call,
 * with no caching. readConfig merges three files under the server home, readProperties turns a
 * missing or unreadable file into an empty map, and parseProperties splits each line at its first
 * equals sign.
 */
package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class WASLibertyVariables {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(WASVariables.class);

  private final File serverHome;
  private final String serverName;

  private WASLibertyVariables(File serverHome, String serverName) {
    this.serverHome = serverHome;
    this.serverName = serverName;
  }

  /**
   * Only stores the two arguments; no file is touched until getJavaHome runs.
   */
  public static WASLibertyVariables fromServerConfig(File serverHome, String serverName) {
    return new WASLibertyVariables(serverHome, serverName);
  }

  public Maybe<String> getJavaHome() {
    Map<String, String> libertyConfig = readConfig();
    log.debug("webSphere liberty properties: {}", libertyConfig);
    return Maybe.nullable(libertyConfig.get("JAVA_HOME"));
  }

  private Map<String, String> readConfig() {
    List<File> files = Arrays.asList(
      new File(serverHome, "etc/server.env"),
      new File(serverHome, "etc/default.env"),
      new File(serverHome, String.format("usr/servers/%s/server.env", serverName))
    );

    Map<String, String> properties = new LinkedHashMap<String, String>();
    for (File file : files) {
      properties.putAll(readProperties(file));
    }

    return properties;
  }

  private Map<String, String> readProperties(File file) {
    if (!file.exists()) {
      return Collections.<String, String>emptyMap();
    }

    try {
      List<String> lines = FileUtils.readLines(file, "UTF-8");
      return parseProperties(lines);
    } catch (IOException e) {
      log.warn("Unable to read properties: {}", file, e);
    }
    return Collections.<String, String>emptyMap();
  }

  private Map<String, String> parseProperties(List<String> lines) {
    Map<String, String> map = new LinkedHashMap<String, String>();
    for (String line : lines) {
      line = line.trim();
      if (line.startsWith("#")) {
        continue;
      }
      // The limit of 2 keeps further equals signs in the value, so a=b=c maps a to b=c; lines with
      // no equals sign, blank lines included, are dropped.
      String[] value = line.split("=", 2);
      if (value.length == 2) {
        map.put(value[0].trim(), value[1].trim());
      }
    }
    return map;
  }
}
