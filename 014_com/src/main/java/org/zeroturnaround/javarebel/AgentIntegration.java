package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Access to the agent jar and the public class bytes it caches.
 *
 * @see AgentIntegrationFactory#getInstance()
 */
public interface AgentIntegration {

  File getAgentFile();

  boolean arePublicClassBytesCached();

  /**
   * @return the cached bytes of the public class, or null
   */
  byte[] getPublicClassBytes(String className);
}
