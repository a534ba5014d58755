/*
 * Holds a class's bytes in memory under a name prefixed with jrbytecode:, and exposes them as a
 * Resource whose URL reads the current bytes.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.Resource;

public class BytecodeResource implements Resource {

  private static final String PREFIX = "jrbytecode:";

  final String name;

  /**
   * Starts at 1 and grows by one on each setBytes. lastModified therefore reports a change count,
   * not a time, and any update shows as a larger value.
   */
  private int version = 1;
  private byte[] bytes;

  public BytecodeResource(String name, byte[] initialBytes) {
    this.name = PREFIX + name;
    this.bytes = initialBytes;
  }

  public synchronized void setBytes(byte[] bytes) {
    this.bytes = bytes;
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
      CreateUrlAction action = new CreateUrlAction(this);
      return (URL)AccessController.doPrivileged(action);
    } catch (PrivilegedActionException e) {
      throw RebelUtils.logAndRethrow(e.getException());
    }
  }

}
