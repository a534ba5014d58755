package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * A {@link FileEventListener} that ignores every event; subclasses override the ones they need.
 */
public abstract class FileEventAdapter implements FileEventListener {

  public boolean isRecursive() {
    return false;
  }

  public void onFileAdd(File file) {
  }

  public void onFileChange(File file) {
  }

  public void onFileRemove(File file) {
  }

  public void onFileDirty(File file) {
  }

  public void onFailure() {
  }
}
