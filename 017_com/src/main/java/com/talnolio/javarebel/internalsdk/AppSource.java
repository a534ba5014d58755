package com.talnolio.javarebel.internalsdk;

import java.io.File;

/**
 *
 * this is the notion of application that can be compressed or uncompressed.
 */
public interface AppSource {

  /**
   * In VirtualSourceAdapter this argument is the zip file written, not a directory.
   */
  void packTo(File dir);

  void unpackTo(File dir);
}
