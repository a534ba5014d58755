package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.FileEventAdapter;

/**
 * File system change listener. It is hooked up to an existing {@link JarSource2}.
 * <p>
 * Whenever file is changed this listener will do resource refresh.
 * </p>
 */
class JarFileListener extends FileEventAdapter {

  /** JAR resource to refresh */
  final JarSource2 jarSource;

  JarFileListener (JarSource2 jarSource) {
    this.jarSource = jarSource;
  }

  /**
   * refresh is synchronized on the JarSource2, so this waits for any read in progress.
   */
  public void onFileChange(File file) {
    jarSource.refresh();
  }

}
