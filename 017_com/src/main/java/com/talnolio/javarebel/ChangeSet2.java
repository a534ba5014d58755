package com.talnolio.javarebel;

import java.io.File;
import java.util.Collection;
import java.util.Set;

/**
 * A set of resource changes to apply.
 */
public interface ChangeSet2 {

  /**
   * Return all sub directories inside the given location.
   * 
   * @param path location inside the target directory
   * @return all sub directories inside {@code path}. The directories are specified as relative paths.
   */
  public Set getAllDirectories(File path);

  /**
   * Check whether the given resource was updated.
   * 
   * @param path resource inside the target directory
   * @return true when the given path is going to be updated, false otherwise.
   */
  public boolean isUpdated(File path);

  /**
   * Return the paths of created and touched resources that will be updated once the change is applied.
   * 
   * @return all path {@link String}s inside the target directory.
   */
  public Collection getChangedPaths();
}
