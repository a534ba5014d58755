/*
 * A Resource backed by a local file, built from either a File or a URL. It reads the whole file
 * into memory on demand and reports the file's modification time, while toString and toURL return
 * the URL.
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
      // MalformedURLException is checked, so it is rethrown unchecked to keep the constructor free
      // of throws.
      this.url = file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }

  }

  public FileResource(URL url) {
    this.url = url;
    // ResourceUtils.getFile takes the URL's scheme-specific part, so "file:/tmp/a.txt" becomes
    // /tmp/a.txt.
    this.file = ResourceUtils.getFile(url);
  }

  public File getFile() {
    return file;
  }

  public byte[] getBytes() {
    InputStream is = null;
    try {
      is = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
    try {
      long size = file.length();
      // The byte array is indexed by int, so files over about 2 GB are refused.
      if (size > Integer.MAX_VALUE) {
        throw new IllegalStateException("File '" + file.getAbsolutePath() + "' is too large.");
      }
      byte[] bytes = new byte[(int) size];
      int offset = 0;
      int bytesRead = 0;
      // A single read may return fewer bytes than asked, so the loop keeps reading until the
      // buffer is full or read returns -1 at end of file.
      while (offset < bytes.length && (bytesRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
        offset += bytesRead;
      }
      // Ending short means the file shrank after its length was taken. Bytes added after that
      // point are simply not read.
      if (offset < bytes.length) {
        throw new IOException("Could not completely read file " + file.getName());
      }
      return bytes;
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public long lastModified() {
    // File.lastModified returns 0 for a file that does not exist.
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
