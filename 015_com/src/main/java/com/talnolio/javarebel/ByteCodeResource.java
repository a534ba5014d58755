/*
 * Keeps a class's bytes in memory: update swaps them and adds one to a version that lastModified
 * reports in place of a time, and toURL yields a URL that reads whatever bytes are current.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.Resource;

public class ByteCodeResource implements Resource {

  private static final String PREFIX = "jrbytecode:";

  final String name;

  private byte[] bytes;

  private int version = 1;

  public ByteCodeResource(String name, byte[] bytes) {
    this.name = PREFIX + name;
    this.bytes = bytes;
  }

  public synchronized void update(byte[] newBytes) {
    this.bytes = newBytes;
    version++;
  }

  public synchronized byte[] getBytes() {
    return bytes;
  }

  public synchronized long lastModified() {
    return version;
  }

  public String toString() {
    return this.name;
  }

  public URL toURL() {
    try {
      // A URL with its own handler needs the specifyStreamHandler permission under a security
      // manager, so it is built inside a privileged action.
      return (URL) AccessController.doPrivileged(new ByteCodeUrlAction(this));
    } catch (PrivilegedActionException e) {
      throw RebelUtil.logAndRethrow(e.getException());
    }
  }

}
