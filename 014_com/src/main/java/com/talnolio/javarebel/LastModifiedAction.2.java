package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

/**
 * Used to get last modified time.
 */
class LastModifiedAction implements PrivilegedAction<Long> {
  /**
   * PrivilegedAction wrapper so ResourceTracker can read the timestamp while a security manager is
   * installed.
   */
  final Resource resource;
  final ResourceTracker owner;

  LastModifiedAction(ResourceTracker owner, Resource resource) {
    this.owner = owner;
    this.resource = resource;
  }

  public Long getLastModified() {
    return Long.valueOf(resource.lastModified());
  }

  @Override
  public Long run() {
    return getLastModified();
  }
}
