package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.Set;

public interface Watcher {

  /**
   * @return true if any files are added or changed
   */
  public boolean hasChanged();

  /**
   * @return inspected paths (file or folder) in root.
   */
  public Set getPaths();

  /**
   * @return changed paths only.
   */
  public Set getAddedOrChangedPaths();

  /**
   * @return Inspected resource.
   */
  public File getRoot();

}
