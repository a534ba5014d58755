/*
 * A Resource for any URL. It reads bytes and the modification time either directly from a local
 * jar file or through a URLConnection. On first use, checkInitialized decides once whether the URL
 * names an entry in a jar on the local file system; if so, file and entry identify that jar and
 * entry. Otherwise file stays null and each call opens a fresh uncached connection.
 */
package org.zeroturnaround.javarebel.support;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;

public class URLResource implements Resource {

  private final URL url;

  /**
   * initialized, file and entry are set lazily under the lock of checkInitialized.
   */
  private boolean initialized = false;

  private File file;

  private String entry;

  public URLResource(URL url) {
    this.url = url;
  }

  public URL toURL() {
    return url;
  }

  @Override
  public String toString() {
    return url.toString();
  }

  private synchronized void checkInitialized() {
    if (!initialized) {
      try {
        if (ResourceUtils.isJarURL(url)) {
          // For example, "jar:file:/lib/a.jar!/x/Y.class" gives file /lib/a.jar and entry
          // "x/Y.class".
          URL u = ResourceUtils.extractJarFileURL(url);
          if (ResourceUtils.isFileURL(u)) {
            this.file = ResourceUtils.getFile(u);
            this.entry = ResourceUtils.extractJarEntryPath(url);
            // An entry such as "lib/b.jar!/x/Y.class" lies inside a nested archive that JarFile
            // cannot open directly.
            if (this.entry != null && this.entry.indexOf("!/") != -1) {
              // Entry lies in an archive nested inside the outer jar; read it through the URL.
              this.file = null;
            }
          }
        }
      } catch (Exception e) {
        // Any failure falls back to reading through the URL. initialized is still set, so the
        // check is not retried.
        this.file = null;
        LoggerFactory.getInstance().error(e);
      }
      initialized = true;
    }
  }

  public byte[] getBytes() {
    checkInitialized();

    JarFile jar = null;
    InputStream is = null;
    try {
      if (file != null) {
        jar = new JarFile(file);
        JarEntry entry = jar.getJarEntry(this.entry);
        // A jar that lacks the entry yields null rather than an exception.
        if (entry == null) {
          return null;
        } else {
          is = jar.getInputStream(entry);
        }
      } else {
        URLConnection stream = url.openConnection();
        // Disabling caches makes each call read current content instead of a copy cached by the
        // connection.
        stream.setUseCaches(false);
        stream.connect();
        is = stream.getInputStream();
      }
      return getBytes(is);
    } catch (IOException e) {
      LoggerFactory.getInstance().error(e);
      // I/O failures are logged and reported as null bytes.
      return null;
    } finally {

      try {
        if (is != null) is.close();
      } catch (IOException e) {
        LoggerFactory.getInstance().error(e);
      }
      try {
        if (jar != null) jar.close();
      } catch (IOException e) {
        LoggerFactory.getInstance().error(e);
      }
    }
  }

  public long lastModified() {
    checkInitialized();
    URLConnection stream = null;
    try {
      if (file != null) {
        return file.lastModified();
      } else {
        stream = url.openConnection();
        stream.setUseCaches(false);
        stream.connect();
        // getLastModified returns 0 when the connection does not report a time.
        return stream.getLastModified();
      }
    } catch (IOException e) {
      LoggerFactory.getInstance().error(e);
      return 0L;
    } finally {
      try {
        // The connection's input stream is fetched only to close it and release the connection. A
        // failure while doing so is logged, not thrown.
        if (stream != null && stream.getInputStream() != null) stream.getInputStream().close();
      } catch (IOException e) {
        LoggerFactory.getInstance().error(e);
      } catch (NullPointerException e) {
        LoggerFactory.getInstance().log("NPE when closing " + url);
        LoggerFactory.getInstance().error(e);
      }
    }
  }

  private static byte[] getBytes(InputStream is) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int read;
    // Copies in 4096-byte chunks until read returns -1, so the stream's length need not be known
    // in advance.
    while ((read = is.read(buf)) != -1) {
      bos.write(buf, 0, read);
    }
    return bos.toByteArray();
  }
}
