package com.talnolio.javarebel.idea.plugin;

import java.io.File;

/**
 * Paths of the agents shipped inside the plug-in: lib/jrebel/jrebel.jar (legacy agent) and
 * lib/jrebel6/jrebel.jar (griffin agent, whose folder name JRebelRunUtils checks).
 */
public class EmbeddedJRebelPath {

  /** The embedded agent of plug-in versions that ship one agent: the legacy jrebel.jar. */
  public static String getRebelPath() {
    return getLegacyAgentPath();
  }

  public static String getLegacyAgentPath() {
    return getAgentPath("jrebel");
  }

  public static String getGriffinAgentPath() {
    return getAgentPath("jrebel6");
  }

  private static String getAgentPath(String folder) {
    File lib = new File(JRebelIdeaPlugin.pluginDescriptor().getPath(), "lib");
    return new File(new File(lib, folder), "jrebel.jar").getAbsolutePath();
  }
}
