package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

/**
 * File system change listener. It is hooked up to an existing {@link JarSource}.
 * <p>
 * Whenever file is changed this listener will do resource refresh.
 * </p>
 */
class JarFileListener extends FileEventAdapter {

  /** JAR resource to refresh */
  final JarSource jarSource;

  JarFileListener (JarSource jarSource) {
    this.jarSource = jarSource;
  }

  /**
   * refresh is synchronized on the JarSource, so this waits for any read in progress.
   */
  public void onFileChange(File file) {
    jarSource.refresh();
  }

}
