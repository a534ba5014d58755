/*
 * Contract for patched type classes: carry an origin Class and drop cached members.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

public interface JrType {

  Class<?> jrGetOrigin();

  void jrSetOrigin(Class<?> clazz);

  void jrClearCaches();

}
