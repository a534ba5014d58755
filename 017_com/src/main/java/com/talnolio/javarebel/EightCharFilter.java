/*
 * Accepts only file names exactly eight characters long, whatever their directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

final class EightCharFilter implements FilenameFilter {

  public boolean accept(File dir, String name) {
    return name.length() == 8;
  }
}
