package org.zeroturnaround.javarebel.watcher;

/**
 * Interface for checking if resource bytes should be accepted.
 */
public interface ResourceByteFilter {
  /**
   * Decides using both the relative path and the resource contents.
   */
  public boolean accept(final String relPath, final byte[] bytes);
}
