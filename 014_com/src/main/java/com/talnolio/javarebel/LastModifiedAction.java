/*
 * Supplies a last-modified time as a Long, read from either a File or a Resource depending on
 * which constructor built the action.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

/**
 * Boxes File.lastModified, which is 0 when the file is missing.
 * Used to get last modified time.
 */
final class LastModifiedAction implements PrivilegedAction<Long> {

  final File file;

  final Resource resource;
  final ResourceTracker owner;

  LastModifiedAction(File file) {
    this.file = file;
    this.owner = null;
    this.resource = null;
  }

  LastModifiedAction(ResourceTracker owner, Resource resource) {
    this.file = null;
    this.owner = owner;
    this.resource = resource;
  }

  public Long lastModified() {
    return Long.valueOf(file.lastModified());
  }

  public Long getLastModified() {
    return Long.valueOf(resource.lastModified());
  }

  @Override
  public Long run() {
    // A non-null resource selects the Resource branch; the File constructor leaves resource null,
    // so FileUtils2.lastModified gets the file branch.
    return resource != null ? getLastModified() : lastModified();
  }
}
