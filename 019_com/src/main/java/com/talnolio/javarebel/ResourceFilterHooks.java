/*
 * Path checks and mapping that ResourceFilterFacade forwards to once its delegate is set.
 */
package com.talnolio.javarebel;

public interface ResourceFilterHooks {
  
  boolean isTracked(String path);

  boolean isInternal(String path);

  boolean isLibrary(String path);

  String mapPath(String path);
  
}
