/*
 * Holds the relative paths of every file and subdirectory under a directory, captured once at
 * construction by walking the tree, and answers lookups from that set. Stored and queried paths
 * use '/' separators and are lowercased with Locale.US when the owning cache is case-insensitive.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Index for directory files.
 */
class DirectoryFileIndex implements PathIndex {
  private final Set<String> files;
  final DirectoryCache owner;

  /**
   * Creates file index for file directory.
   */
  DirectoryFileIndex(DirectoryCache owner, File dir) throws IOException {
    this.owner = owner;
    this.files = scanFiles(dir);
  }

  final String normalizeCase(String path) {
    if (!owner.caseSensitive) {
      return path.toLowerCase(Locale.US);
    }
    return path;
  }

  private Set<String> scanFiles(File dir) throws IOException {
    Set<String> result = new HashSet<String>(100);
    final String dirPath = dir.getPath();
    // Offset just past the directory prefix and its separator; for '/a/b' it is 5, so '/a/b/c.txt'
    // yields 'c.txt'.
    final int fileRelativePos = dirPath.length() + (dirPath.endsWith(File.separator) ? 0 : 1);
    Path directoryPath = dir.toPath();
    Files.walkFileTree(directoryPath, new FileIndexCollector(this, directoryPath, result, fileRelativePos));
    DirectoryCache.LOG.trace("Dir '{}' has the following files cached {}", dir, result);
    return result;
  }

  /**
   * Looks up a file based on its path.
   */
  @Override
  public PathStatus lookup(String path) {
    // The empty path stands for the directory itself.
    if (path.length() == 0) {
      return PathStatus.EXISTS;
    }
    path = DirectoryCache.normalize(path);
    int length = path.length();
    // A leading './' and then a leading '/' are stripped and a trailing '/' is dropped; e.g.
    // './x/' becomes '/x/', then 'x/', then 'x'. A lone '/' counts as the root.
    if (path.charAt(0) == '.' && length > 1 && path.charAt(1) == '/') {
      path = path.substring(1);
      length--;
    }
    if (path.charAt(0) == '/' && length > 1) {
      path = path.substring(1);
      length--;
    }
    if ('/' == path.charAt(length - 1)) {
      if (length == 1) {
        return PathStatus.EXISTS;
      }
      path = path.substring(0, length - 1);
    }
    // Case must be folded the same way as the stored entries, or lookups on a case-insensitive
    // cache would miss.
    path = normalizeCase(path);
    if (files.contains(path)) {
      return PathStatus.EXISTS;
    }
    return PathStatus.DOES_NOT_EXIST;
  }
}
