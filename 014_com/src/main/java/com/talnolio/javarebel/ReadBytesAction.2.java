package com.talnolio.javarebel;

import java.security.PrivilegedAction;

import org.zeroturnaround.javarebel.Resource;

/**
 * Used to read bytes.
 */
class ReadBytesAction implements PrivilegedAction<byte[]> {
  /**
   * PrivilegedAction wrapper so ResourceTracker can read the resource bytes while a security
   * manager is installed.
   */
  final Resource resource;
  final ResourceTracker owner;

  ReadBytesAction(ResourceTracker owner, Resource resource) {
    this.owner = owner;
    this.resource = resource;
  }

  public byte[] getBytes() {
    return resource.getBytes();
  }

  @Override
  public byte[] run() {
    return getBytes();
  }
}
