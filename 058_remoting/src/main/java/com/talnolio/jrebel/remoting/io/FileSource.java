package com.talnolio.jrebel.remoting.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.talnolio.jrebel.remoting.util.IoUtil;

/** A source backed by a local file; the root is the project folder or path it belongs to. */
public class FileSource implements Source {

  private final String root;
  private final File file;

  public FileSource(String root, File file) {
    this.root = root;
    this.file = file;
  }

  public FileSource(File root, File file) {
    this(root == null ? null : root.getPath(), file);
  }

  public String getRoot() {
    return root;
  }

  public File getFile() {
    return file;
  }

  public String getPath() {
    return file.getPath();
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }

  public String getHash() {
    try {
      return IoUtil.getHashAndClose(getInputStream());
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public String toString() {
    return file.getPath();
  }
}
