/*
 * Produces a byte array from either a File, via RebelFileUtil.readFileBytes, or a Resource,
 * depending on which constructor built the action.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

/**
 * Runs FileUtil.readFile under doPrivileged. It is typed, so callers need no cast.
 * Used to read bytes.
 */
final class ReadBytesAction implements PrivilegedAction<byte[]> {

  final File file;

  final Resource resource;
  final ResourceTracker owner;

  ReadBytesAction(File file) {
    this.file = file;
    this.owner = null;
    this.resource = null;
  }

  ReadBytesAction(ResourceTracker owner, Resource resource) {
    this.file = null;
    this.owner = owner;
    this.resource = resource;
  }

  public byte[] readBytes() {
    return RebelFileUtil.readFileBytes(file);
  }

  public byte[] getBytes() {
    return resource.getBytes();
  }

  @Override
  public byte[] run() {
    // A non-null resource selects Resource.getBytes; the File constructor leaves resource null, so
    // FileUtils2.readBytes reaches the file branch.
    return resource != null ? getBytes() : readBytes();
  }
}
