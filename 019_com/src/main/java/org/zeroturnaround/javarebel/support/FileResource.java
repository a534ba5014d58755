/*
 * Presents one file as a Resource holding both its File and its URL, each constructor deriving one
 * from the other. Bytes, timestamp and string form are read from the file or URL on every call.
 */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

/**
 * An implementation of Resource that wraps an underlying File.
 */
public class FileResource implements Resource {
  private final File file;
  private final URL url;

  public FileResource(File file) {
    super();
    this.file = file;
    try {
      // MalformedURLException is checked, so it is rethrown unchecked and construction fails.
      this.url = file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  public FileResource(URL url) {
    super();
    this.url = url;
    this.file = ResourceUtils.getFile(url);
  }

  public File getFile() {
    return file;
  }

  // Note: the data read from the file is not cached here.
  public byte[] getBytes() {
    InputStream inputStream;
    try {
      inputStream = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
    try {
      long len = file.length();
      // Array sizes are ints, so files longer than Integer.MAX_VALUE bytes are rejected before
      // allocation.
      if (len > Integer.MAX_VALUE)
        throw new IllegalStateException("File '" + file.getAbsolutePath() + "' is too large.");
      byte[] bytes = new byte[(int) len];
      int offset = 0;
      int numRead;
      // A read may return fewer bytes than requested, so this loops until the buffer is full or
      // read returns -1.
      while (offset < bytes.length && (numRead = inputStream.read(bytes, offset, bytes.length-offset)) >= 0) {
        offset += numRead;
      }
      // A file that shrank after length() was taken leaves the buffer short and fails here.
      if (offset < bytes.length)
        throw new IOException("Could not completely read file " + file.getName());
      return bytes;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        inputStream.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public long lastModified() {
    return file.lastModified();
  }

  @Override
  public String toString() {
    return url.toString();
  }

  public URL toURL() {
    return url;
  }
}
