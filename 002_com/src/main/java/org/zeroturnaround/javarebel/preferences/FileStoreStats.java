/*
 * Counts FileStore lock holds and their total duration in nanoseconds across all stores.
 */
package org.zeroturnaround.javarebel.preferences;

public class FileStoreStats {
  private static long lockCount = 0;
  private static long lockTotalDuration = 0;

  /**
   * Synchronized on the class so concurrent stores add without lost updates.
   */
  static synchronized void recordLock(long nanos) {
    lockCount++;
    lockTotalDuration += nanos;
  }

  public static long getLockCount() {
    return lockCount;
  }

  public static long getLockDuration() {
    return lockTotalDuration;
  }
}
