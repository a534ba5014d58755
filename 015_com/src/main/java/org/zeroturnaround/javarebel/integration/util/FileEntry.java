/*
 * Wraps a file with its canonical path plus a trailing separator, ordering entries by path length,
 * then lexically, so an ancestor directory sorts before anything beneath it.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.io.IOException;

class FileEntry implements Comparable<FileEntry> {
  final File file;
  private final String canonicalPath;
  
  FileEntry(File file) throws IOException {
    this.file = file;
    // The trailing separator makes prefix tests match whole segments: "/a/b/" is not a prefix of
    // "/a/bc/".
    this.canonicalPath = file.getCanonicalPath() + File.separator;
  }
  
  final boolean startsWith(FileEntry entry) {
    return canonicalPath.startsWith(entry.canonicalPath);
  }
  
  @Override
  public int compareTo(FileEntry o) {
    String a = this.canonicalPath;
    String b = o.canonicalPath;
    int res = a.length() - b.length();
    return res == 0 ? a.compareTo(b) : res; // Shorter paths should sort first
  }
}
