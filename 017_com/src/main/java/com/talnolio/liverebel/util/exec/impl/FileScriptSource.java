/*
 * Script source backed by a single file path, valid only while that file exists; getSource and
 * fillFile hand the file to helpers in dh.
 */
package com.talnolio.liverebel.util.exec.impl;

import com.talnolio.javarebel.dh;
import com.talnolio.liverebel.util.exec.ScriptSource;

import java.io.File;
import java.io.IOException;

public class FileScriptSource implements ScriptSource {

  private final File file;

  public FileScriptSource(File file) {
    this.file = file;
  }

  public boolean isValidSource() {
    return file.exists();
  }

  public String getSource() throws IOException {
    return dh.a_8(file);
  }

  public boolean fillFile(File destFile) throws IOException {
    dh.a_4(file, destFile);
    // Reports success whenever dh.a_4 returns without throwing.
    return true;
  }
}
