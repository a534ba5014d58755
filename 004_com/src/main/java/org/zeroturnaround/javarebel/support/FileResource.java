/*
 * Wraps a local file as a Resource, keeping both its File and its URL. getBytes reads the whole
 * file into memory. lastModified asks the file system each time, and toString and toURL return the
 * URL.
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

public class FileResource implements Resource {
  private final File file;
  private final URL url;

  public FileResource(File file) {
    this.file = file;
    try {
      this.url = file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * The URL is kept as given, and the File is derived from it through ResourceUtils.getFile.
   */
  public FileResource(URL url) {
    this.url = url;
    this.file = ResourceUtils.getFile(url);
  }

  public File getFile() {
    return file;
  }

  @Override
  public byte[] getBytes() {
    InputStream is;
    try {
      is = new FileInputStream(file);
    } catch (FileNotFoundException e1) {
      throw new RuntimeException(e1);
    }
    try {
      try {
        long length = file.length();
        if (length > Integer.MAX_VALUE) {
          throw new IllegalStateException( "File '" + file.getAbsolutePath() + "' is too large.");
        }
        byte[] bytes = new byte[(int) length];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }
        return bytes;
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    } finally {
      try {
          is.close();
      } catch (IOException e) {
          e.printStackTrace();
      }
    }
  }

  @Override
  public long lastModified() {
    return file.lastModified();
  }

  @Override
  public String toString() {
    return url.toString();
  }

  @Override
  public URL toURL() {
    return url;
  }

}
