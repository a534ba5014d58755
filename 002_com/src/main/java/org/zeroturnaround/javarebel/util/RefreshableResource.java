package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.Resource;

/**
 * Resource whose bytes can be marked stale through requestRefresh.
 */
public interface RefreshableResource extends Resource {
  /**
   * Notify Resource that bytecode needs to be refreshed.
   */
  public void requestRefresh();
}
