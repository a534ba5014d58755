package org.zeroturnaround.javarebel;

import java.io.File;

/**
 * Watches files and folders for changes.
 *
 * @see ResourceIntegrationFactory
 */
public interface ResourceIntegration {

  /**
   * @return <code>true</code> if file change notifications are available.
   */
  boolean isEnabled();

  /**
   * Adds a listener that is notified when the given file or folder changes.
   *
   * @return <code>false</code> if the file can't be watched.
   */
  boolean addFileListener(File file, FileEventListener listener);

  /**
   * Removes a listener added with {@link #addFileListener(File, FileEventListener)}.
   */
  void removeFileListener(FileEventListener listener);

}
