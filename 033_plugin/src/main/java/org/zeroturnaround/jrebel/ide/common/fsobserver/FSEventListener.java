package org.zeroturnaround.jrebel.ide.common.fsobserver;

import java.io.File;

/**
 * Told about each change of a file that its {@link FSFolderObserver} does not ignore.
 */
public interface FSEventListener {

  void onFSEvent(FSFolderObserver observer, File file, FSEvent event);
}
