package com.talnolio.jrebel.remoting.fsobserver;

/**
 * File-name rules of the remoting file observers.
 */
public class FSController {

  private FSController() {
  }

  /**
   * @return whether a file of this name is one of the JRebel configuration files, rebel.xml or
   *         rebel-remote.xml
   */
  public static boolean isConfigurationFile(String fileName) {
    return "rebel.xml".equals(fileName) || "rebel-remote.xml".equals(fileName);
  }
}
