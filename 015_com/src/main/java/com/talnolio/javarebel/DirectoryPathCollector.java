package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

/**
 * <p>
 * A utility class for parsing the given directory recursively
 * and adding all possible paths to the set. 
 * </p>
 */
class DirectoryPathCollector extends SimpleFileVisitor {
  /**
   * Raw SimpleFileVisitor, so visitFile and preVisitDirectory cast their Object argument to Path.
   */
  final Path root;
  final Set paths;
  final int prefixLength;
  final DirectorySource dir;

  /**
   * Creates the collector. 
   */
  DirectoryPathCollector(DirectorySource dir, Path root, Set paths, int prefixLength) {
    this.dir = dir;
    this.root = root;
    this.paths = paths;
    this.prefixLength = prefixLength;
  }

  /**
   * Adds the path to the resource paths during the file traversal.
   */
  public FileVisitResult checkDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
    String stringPath = dir.toString();
    stringPath = stringPath.replace(File.separatorChar, '/');
    // The filter sees the full path with '/' separators, not the relative one. A rejected
    // directory prunes its whole subtree.
    if (this.dir.filter.acceptEntry(stringPath, false)) {
      // The root is left out; getAllPaths adds it as "".
      if (!root.equals(dir)) {
        paths.add(stringPath.substring(prefixLength));
      }
      return FileVisitResult.CONTINUE;
    }
    // prune
    return FileVisitResult.SKIP_SUBTREE;
  }

  /**
   * Adds the path to the resource paths during the file traversal.
   */
  public FileVisitResult checkFile(Path file, BasicFileAttributes attrs) throws IOException {
    String stringPath = file.toString();
    stringPath = stringPath.replace(File.separatorChar, '/');
    if (this.dir.filter.acceptEntry(stringPath, true)) {
      // With prefixLength 5 for "/a/b", "/a/b/x/Y.class" is stored as "x/Y.class". A rejected file
      // is only skipped.
      paths.add(stringPath.substring(prefixLength));
    }
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
    return checkFile((Path) file, attrs);
  }

  @Override
  public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
    return checkDirectory((Path) dir, attrs);
  }
  
}
