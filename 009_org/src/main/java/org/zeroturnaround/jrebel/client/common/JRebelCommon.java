package org.zeroturnaround.jrebel.client.common;

import java.io.File;

/**
 * Locations shared by the IDE plug-ins and the agent they start.
 */
public class JRebelCommon {

  /**
   * The JRebel base directory, the one the agent uses too: the rebel.base property, then the
   * REBEL_BASE environment variable, then .jrebel under user.home. Relative paths resolve against
   * the working directory.
   */
  public static File getUserHomeDir() {
    String base = System.getProperty("rebel.base");
    if (base == null || base.trim().length() == 0) {
      base = System.getenv("REBEL_BASE");
    }
    if (base == null || base.trim().length() == 0) {
      return new File(System.getProperty("user.home"), ".jrebel");
    }
    return new File(base).getAbsoluteFile();
  }
}
