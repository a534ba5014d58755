package org.zeroturnaround.javarebel.watcher;

/**
 * Interface for checking if path should be accepted.
 */
public interface PathFilter {
  /**
   * Returns true if the path should be kept.
   */
  public boolean accept(String path);
}
