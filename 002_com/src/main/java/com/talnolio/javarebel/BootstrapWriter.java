/*
 * The contract for writers that collect boot classes, name them in a launcher argument and
 * complete the output in finish.
 */
package com.talnolio.javarebel;

import java.lang.Module;

import java.io.IOException;

interface BootstrapWriter {

  String getBootArgument();

  void writeEntry(Class<?> loadedClass, String relativeName, byte[] bytes) throws IOException;

  void finish() throws IOException;

  /**
   * Non-class entries pass through unchanged. Class names lose ".class" before
   * BootClassTransformer.transform, e.g. "java/lang/reflect/Proxy.class" becomes
   * "java/lang/reflect/Proxy".
   */
  default byte[] transformBytes(Module module, String name, byte[] bytes) {
    if (!name.endsWith(".class")) {
      return bytes;
    }
    return BootClassTransformer.transform(null, StringUtils.removeSuffix(name, ".class"), bytes);
  }
}
