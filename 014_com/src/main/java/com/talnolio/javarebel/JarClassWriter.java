/*
 * Appends each class file as a new entry to one shared jar stream; write is synchronized because
 * pool threads call it concurrently.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class JarClassWriter implements ClassOutput {
  private final JarOutputStream jar;

  public JarClassWriter(JarOutputStream jar) { 
    this.jar = jar;
  }

  @Override
  public synchronized void write(String path, byte[] bytecode) throws IOException {
    jar.putNextEntry(new JarEntry(path));
    jar.write(bytecode);
    jar.flush();
  }
}
