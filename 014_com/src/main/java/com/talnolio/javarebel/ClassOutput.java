/*
 * Sink that stores a class file's bytes under a relative path.
 */
package com.talnolio.javarebel;

import java.io.IOException;

public interface ClassOutput {
  void write(String path, byte[] bytecode) throws IOException;
}
