package com.talnolio.javarebel;

/**
 * Explicitly distinguish between resource lookup by name and resource existence lookup by path.
 */
public interface ResourceExistence extends ResourceLookup {
  /**
   * checkCase false lets DirectorySource skip the canonical-path case comparison.
   */
  boolean exists(String name, boolean checkCase);
}
