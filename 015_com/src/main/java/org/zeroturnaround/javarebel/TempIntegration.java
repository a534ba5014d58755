package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Gives out the temporary folders of the agent.
 *
 * @see TempIntegrationFactory
 */
public interface TempIntegration {

  /**
   * @return the temporary folder of this run, removed when the JVM stops.
   */
  File getRunTemp();

  /**
   * @return the temporary folder of this agent version, kept between runs.
   */
  File getRebelVersionTemp();

  /**
   * @return a temporary folder of the given name, kept between runs.
   */
  File getTempDir(String name);

  /**
   * @return a temporary folder kept between runs for the given location.
   */
  File getTempDir(File location);

  /**
   * Adds a task run when the temporary folders are cleaned up.
   */
  void addCleaner(Runnable cleaner);

}
