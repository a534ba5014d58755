/*
 * Reports the agent JAR location found by RebelJarUtil and declares that no public class bytes are
 * cached, so byte lookups return null.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.AgentIntegration;

public class DefaultAgentIntegration implements AgentIntegration {

  @Override
  public File getAgentFile() {
    return RebelJarUtil.getRebelJarPath();
  }

  @Override
  public boolean arePublicClassBytesCached() {
    return false;
  }

  @Override
  public byte[] getPublicClassBytes(String transformedName) {
    return null;
  }
  
}
