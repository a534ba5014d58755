/*
 * Application contents that can be copied to a directory, located on disk and hashed.
 */
package com.talnolio.javarebel;

import java.io.File;

public interface AppSource {

  void copyTo(File dir);

  String getRootPath();

  String computeHash();
}
