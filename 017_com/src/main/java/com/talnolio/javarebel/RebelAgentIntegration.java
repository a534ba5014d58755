/*
 * Answers agent queries: the jar path from ClassPathUtil, the caching flag from
 * ol.isPublicClassCache(), and class bytes from a static map that setPublicClassBytes replaces
 * wholesale.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.AgentIntegration;

public class RebelAgentIntegration implements AgentIntegration {

  private static volatile Map publicClassBytes = Collections.EMPTY_MAP;

  public File getAgentFile() {
    return ClassPathUtil.getRebelJarPath();
  }

  public boolean arePublicClassBytesCached() {
    return ol.isPublicClassCache();
  }

  /**
   * Returns null for unknown names, and for every name before the map is set, because it starts
   * empty.
   */
  public byte[] getPublicClassBytes(String className) {
    return (byte[]) publicClassBytes.get(className);
  }

  public static void setPublicClassBytes(Map bytes) {
    RebelAgentIntegration.publicClassBytes = bytes;
  }
}
