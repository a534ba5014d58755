package com.talnolio.javarebel;

import java.io.IOException;
import java.util.Arrays;

class BootClassWriter {
  private final ClassSink writer;

  BootClassWriter(ClassSink writer) {
    this.writer = writer;
  }

  /**
   * Only classes whose bytes actually change are written; identical output is left out of the
   * bootstrap.
   */
  public void transformAndWrite(Class<?> clazz, String className, byte[] bytes) throws IOException {
    byte[] result = BytecodeTransformer.transform(clazz.getClassLoader(), className, bytes);
    if (!Arrays.equals(result, bytes)) {
      writer.writeClass(clazz, className + ".class", result);
      Logger2.getLogger("BootBuild").info("Transformed " + className);
    }

  }
}
