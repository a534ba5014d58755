/*
 * Writes a directory tree into an open ZipOutputStream while Files.walkFileTree visits it. Each
 * directory becomes an entry ending in '/', and each file becomes an entry holding its bytes, with
 * names relative to the root path given at construction. The visitor never closes the zip stream;
 * the caller owns it.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ZipFileVisitor extends SimpleFileVisitor {

  final ZipOutputStream zipStream;
  final Path root;
  final VfsAppSource source;

  ZipFileVisitor(VfsAppSource source, ZipOutputStream zipStream, Path root) {
    this.source = source;
    this.zipStream = zipStream;
    this.root = root;
  }

  public FileVisitResult addFileEntry(Path file, BasicFileAttributes attrs) throws IOException {
    zipStream.putNextEntry(new ZipEntry(root.relativize(file).toString()));
    Files.copy(file, zipStream);
    zipStream.closeEntry();
    return FileVisitResult.CONTINUE;
  }

  public FileVisitResult addDirectoryEntry(Path dir, BasicFileAttributes attrs) throws IOException {
    zipStream.putNextEntry(new ZipEntry(root.relativize(dir).toString() + "/"));
    zipStream.closeEntry();
    return FileVisitResult.CONTINUE;
  }

  /**
   * The raw SimpleFileVisitor passes Object, so paths are cast back to Path here.
   */
  @Override
  public FileVisitResult visitFile(Object file,
                                   BasicFileAttributes attrs) throws IOException {
    return addFileEntry((Path) file, attrs);
  }

  @Override
  public FileVisitResult preVisitDirectory(Object dir, BasicFileAttributes attrs) throws IOException {
    return addDirectoryEntry((Path) dir, attrs);
  }
}
