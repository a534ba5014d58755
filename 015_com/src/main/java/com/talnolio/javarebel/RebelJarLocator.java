/*
 * Implements AgentLocator by delegating the jar path lookup to RebelUtil.getRebelJarPath.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.AgentLocator;

public class RebelJarLocator implements AgentLocator {
  @Override
  public File getRebelJarPath() {
    return RebelUtil.getRebelJarPath();
  }
}
