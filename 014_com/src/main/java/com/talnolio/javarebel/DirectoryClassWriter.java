/*
 * Writes each class file to a path resolved under a root directory, creating missing parent
 * directories first and overwriting any existing file there.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DirectoryClassWriter implements ClassOutput {
  private final File root;

  public DirectoryClassWriter(File root) {
    this.root = root;
  }

  @Override
  public void write(String path, byte[] bytecode) throws IOException {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    FileOutputStream fos = new FileOutputStream(f);
    fos.write(bytecode);
    fos.close();
  }
}
