package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;

/**
 * The owner of a {@link FSFolderObserver}: it decides which files are ignored and hands out the
 * objects of its environment.
 */
public interface FSController {

  boolean isDebugMode();

  boolean isFolderIgnorable(FSFolderObserver observer, File folder);

  boolean isFileIgnorable(FSFolderObserver observer, File file);

  /** An object of the given class from the controller's environment, null when it has none. */
  <T> T lookup(Class<T> type);
}
