package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Finds the agent jar.
 *
 * @see AgentLocatorFactory#getInstance()
 */
public interface AgentLocator {

  File getRebelJarPath();
}
