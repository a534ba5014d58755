/*
 * File visitor that DirectoryFileIndex uses to fill its set during a tree walk. Each visited file,
 * and each directory except the root, is added as a path relative to the root, with '/' separators
 * and case normalized by the owning index.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;

/**
 * Collects files from directory.
 */
class FileIndexCollector extends SimpleFileVisitor {
  final Path root;
  final Set files;
  final int prefixLength;
  final DirectoryFileIndex owner;

  FileIndexCollector(DirectoryFileIndex owner, Path root, Set files, int prefixLength) {
    this.owner = owner;
    this.root = root;
    this.files = files;
    this.prefixLength = prefixLength;
  }

  public FileVisitResult visitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
    // The root is left out; lookup answers the empty path itself.
    if (!root.equals(dir)) {
      files.add(owner.normalizeCase(dir.toString().substring(prefixLength).replace(File.separatorChar, '/')));
    }
    return FileVisitResult.CONTINUE;
  }

  public FileVisitResult visitFileEntry(Path file, BasicFileAttributes attrs) throws IOException {
    files.add(owner.normalizeCase(file.toString().substring(prefixLength).replace(File.separatorChar, '/')));
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFile(Object file, BasicFileAttributes attrs) throws IOException {
    return visitFileEntry((Path) file, attrs);
  }

  @Override
  public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
    return visitDirectory((Path) dir, attrs);
  }

}
