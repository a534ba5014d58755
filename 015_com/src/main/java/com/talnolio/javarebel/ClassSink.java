package com.talnolio.javarebel;

import java.io.IOException;

/**
 * Writes all classes to a set of directories (JDK9 modules) or to one jar file.
 */
interface ClassSink {

  /**
   * Returns the JVM option that makes the written output visible to the VM.
   */
  String getVmArgument();

  void writeClass(Class<?> clazz, String name, byte[] classBytes) throws IOException;

  /**
   * Called after the last writeClass to complete and close the output.
   */
  void finish() throws IOException;
}
