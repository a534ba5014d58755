package com.talnolio.javarebel;

import java.io.File;

/**
 * Where the product keeps its generated files (java4 Install writes its bootstrap JAR there).
 */
public class RebelProductInfo {

  /**
   * The directory named by the rebel.bootstrap_dir setting, or null when it is not set.
   */
  public static File getBootstrapDir() {
    String dir = PluginConfig.getSetting("rebel.bootstrap_dir");
    return dir == null ? null : new File(dir);
  }
}
