/*
 * Writes a directory tree into a ZipOutputStream while Files.walkFileTree visits it. Each entry is
 * named by its path relative to the walked root, and directories get entries of their own.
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

class ZipFileVisitor extends SimpleFileVisitor<Path> {
  final ZipOutputStream zipOS;
  final Path dirNIO;
  final VfsAppSource owner;

  ZipFileVisitor(final VfsAppSource owner, final ZipOutputStream zipOS, final Path dirNIO) {
    this.owner = owner;
    this.zipOS = zipOS;
    this.dirNIO = dirNIO;
  }

  public FileVisitResult addFile(Path path, BasicFileAttributes attrs) throws IOException {
    // For root /tmp/a.jar, the file /tmp/a.jar/META-INF/MANIFEST.MF becomes entry
    // META-INF/MANIFEST.MF, and Files.copy streams its bytes into that entry.
    zipOS.putNextEntry(new ZipEntry(dirNIO.relativize(path).toString()));
    Files.copy(path, zipOS);
    zipOS.closeEntry();
    return FileVisitResult.CONTINUE;
  }

  public FileVisitResult addDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
    // The trailing slash marks the entry as a directory in the zip format. No data is written
    // before the entry is closed.
    zipOS.putNextEntry(new ZipEntry(dirNIO.relativize(dir).toString() + "/"));
    zipOS.closeEntry();
    return FileVisitResult.CONTINUE;
  }

  @Override
  public FileVisitResult visitFile(Path path, java.nio.file.attribute.BasicFileAttributes attrs) throws IOException {
    return addFile(path, attrs);
  }

  @Override
  public FileVisitResult preVisitDirectory(Path dir, java.nio.file.attribute.BasicFileAttributes attrs) throws IOException {
    return addDirectory(dir, attrs);
  }
}
