package org.zeroturnaround.jrebel.ide.common.fsobserver;

/**
 * A change that a {@link FSFolderObserver} saw in an observed folder.
 */
public enum FSEvent {
  CREATED,
  FOLDER_CREATED,
  MODIFIED,
  RENAMED,
  ATTRCHANGED,
  DELETED
}
