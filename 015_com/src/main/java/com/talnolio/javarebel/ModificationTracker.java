package com.talnolio.javarebel;

/**
 * Tracker for detecting modifications in resource locations.
 */
public interface ModificationTracker {
  /**
   * Refresh tracker status
   */
  void refresh();

  /**
   * Get the time when tracker was last updated
   */
  long getLastModified();
}
