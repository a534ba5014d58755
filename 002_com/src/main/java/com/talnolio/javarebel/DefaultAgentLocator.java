package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.AgentLocator;

/**
 * Finds the JRebel agent jar location.
 */
public class DefaultAgentLocator implements AgentLocator {

  @Override
  public File getRebelJarPath() {
    // Delegates to the same locator TempDirectories uses as its last fallback.
    return ClassPathUtil.getRebelJarPath();
  }

}
