/*
 * Holds a class byte array in memory under a "jrbytecode:" spec and exposes it as a Resource. Each
 * setBytes call replaces the array and bumps a modification counter. toURL builds a URL whose
 * handler, BytecodeURLStreamHandler, opens BytecodeURLConnection objects over this same resource.
 * Bytes and counter are read and written under the instance lock.
 */
package org.zeroturnaround.javarebel.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.SecurityController;
import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedActionException;
import org.zeroturnaround.javarebel.integration.util.SecurityController.PrivilegedExceptionAction;

public class BytecodeResource implements Resource {
  private static final String JRBYTECODE_URL_PREFIX = "jrbytecode:";

  final String spec;
  private byte[] bytecode;
  /**
   * Starts at 1 and only grows through setBytes, so lastModified() moves from 1 to 2 after the
   * first replacement.
   */
  private int lastModified = 1;

  public BytecodeResource(String name, byte[] bytecode) {
    spec = JRBYTECODE_URL_PREFIX + name;
    this.bytecode = bytecode;
  }

  public synchronized void setBytes(byte[] bytecode) {
    this.bytecode = bytecode;
    lastModified++;
  }

  @Override
  public synchronized byte[] getBytes() {
    return bytecode;
  }

  @Override
  public synchronized long lastModified() {
    return lastModified;
  }

  @Override
  public String toString() {
    return spec;
  }

  
  @Override
  public URL toURL() {
    try {
      // A URL built with a custom handler needs permission under a security manager, so
      // construction runs without one.
      return SecurityController.doWithoutSecurityManager(new PrivilegedExceptionAction<URL>() {

        public URL run() throws MalformedURLException {
          return new URL(null, spec, new BytecodeURLStreamHandler(BytecodeResource.this));
        }

      });
    } catch (PrivilegedActionException e) {
      LoggerFactory.getLogger("Core").error(e);
      // A runtime exception from the action is rethrown as is; a checked one such as
      // MalformedURLException is wrapped.
      Throwable ex = e.getCause();
      if (ex instanceof RuntimeException) {
        throw (RuntimeException) ex;
      }
      throw new RuntimeException(e);
    }
  }

}
