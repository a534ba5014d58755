/*
 * Lets outside code reach a class loader's per-class-name locking.
 */
package org.zeroturnaround.javarebel.integration.equinox;

public interface JrEquinoxModuleClassLoader {
  boolean isRegisteredAsParallel();
  boolean jrLockClassName(String classname);
  void jrUnlockClassName(String classname);
}
