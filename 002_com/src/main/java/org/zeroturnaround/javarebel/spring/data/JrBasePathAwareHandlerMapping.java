package org.zeroturnaround.javarebel.spring.data;

/**
 * Interface for jrebel to refresh the base path of Spring Data's {@code BasePathAwareHandlerMapping} after reload
 */
public interface JrBasePathAwareHandlerMapping {
  /**
   * Called after a reload so the mapping picks up the current base path.
   */
  void jrRefreshBasePath();
}
