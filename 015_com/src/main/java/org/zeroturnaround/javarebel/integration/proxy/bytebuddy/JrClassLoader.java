/*
 * Contract for a loader that defines a named class from raw bytes.
 */
package org.zeroturnaround.javarebel.integration.proxy.bytebuddy;

public interface JrClassLoader {

  Class<?> defineClass(String className, byte[] b) throws ClassNotFoundException;

}
