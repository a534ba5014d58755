/*
 * Forwards a collection of directories, unchanged, to MasterDirWatcher.checkChangedAnyMaster.
 */
package org.zeroturnaround.javarebel.watcher;

import java.io.File;
import java.util.Collection;

public class DirWatcherUtil {

  public static void checkChangedAnyMaster(Collection<File> dirs) {
    MasterDirWatcher.checkChangedAnyMaster(dirs);
  }
}
