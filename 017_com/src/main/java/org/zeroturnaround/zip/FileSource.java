package org.zeroturnaround.zip;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An entry whose contents are read from a file when the archive is packed.
 */
public class FileSource implements ZipEntrySource {

  private final String path;
  private final File file;

  public FileSource(String path, File file) {
    this.path = path;
    this.file = file;
  }

  public String getPath() {
    return path;
  }

  public InputStream getInputStream() throws IOException {
    return new BufferedInputStream(new FileInputStream(file));
  }
}
