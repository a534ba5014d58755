package com.talnolio.javarebel;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.FileEventListener;

/**
 * The files registered for each file listener, so that they can be registered again with another
 * file system monitor. Not synchronized: FileMonitorIntegration calls it under its own lock.
 */
class FileListenerMap2 {

  private final Map<FileEventListener, Set<File>> filesByListener = new HashMap<FileEventListener, Set<File>>();

  public void put(FileEventListener listener, File file) {
    Set<File> files = filesByListener.get(listener);
    if (files == null) {
      files = new LinkedHashSet<File>();
      filesByListener.put(listener, files);
    }
    files.add(file);
  }

  public Set<FileEventListener> keySet() {
    return filesByListener.keySet();
  }

  /**
   * @return the files of the listener, empty when it has none
   */
  public Set<File> filesFor(FileEventListener listener) {
    Set<File> files = filesByListener.get(listener);
    return files != null ? files : Collections.<File>emptySet();
  }

  /**
   * The listener keeps its entry, so callers iterating keySet may call this.
   */
  public void removeFile(FileEventListener listener, File file) {
    Set<File> files = filesByListener.get(listener);
    if (files != null) {
      files.remove(file);
    }
  }

  /**
   * Called after a registration failed on a monitor that was replaced meanwhile. The replacement
   * re-registered every recorded file and dropped those it refused, so a file still recorded was
   * taken by it.
   *
   * @return whether the file is still recorded for the listener
   */
  public boolean dropFile(FileEventListener listener, File file) {
    return filesFor(listener).contains(file);
  }

  public void remove(FileEventListener listener) {
    filesByListener.remove(listener);
  }
}
