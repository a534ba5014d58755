/*
 * Class loader that serves a zip held entirely in memory: the constructor drains the stream into a
 * map from entry name to bytes, and lookups for classes, resources and streams all read that map.
 * Classes are defined from the stored bytes. Resource URLs use a private zipcl: scheme whose
 * handler reads back from the same map, so they work without any file on disk.
 */
package com.talnolio.javarebel.idea.plugin.settings.plugin;

import org.zeroturnaround.zip.ZipEntryCallback;
import org.zeroturnaround.zip.ZipUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

public class ZipClassLoader extends ClassLoader {

  private static int counter = 0;

  /**
   * The counter is shared across instances and synchronized, so concurrent constructions still get
   * distinct ids for their URLs.
   */
  private static synchronized int nextCounter() {
    return counter++;
  }

  private final String id;
  /**
   * Insertion-ordered; a repeated entry name keeps the bytes of its last occurrence.
   */
  private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

  // -----------------------------------------------------------------------------------------------

  public ZipClassLoader(InputStream in, ClassLoader parent) {
    super(parent);
    this.id = String.valueOf(nextCounter());
    ZipUtil.iterate(in, new ZipEntryCallback() {
      public void process(InputStream in, ZipEntry zipEntry) throws IOException {
        entries.put(zipEntry.getName(), IOUtils.toByteArray(in));
      }
    });
  }

  @Override
  public Class findClass(String name) throws ClassNotFoundException {
    // Maps a class name to its entry, so "a.b.C" becomes "a/b/C.class". The method is declared
    // public so that PluginUtil can call it directly.
    byte[] bytes = findResourceBytes(name.replace('.', '/') + ".class");
    if (bytes == null) {
      throw new ClassNotFoundException(name);
    }
    return defineClass(name, bytes, 0, bytes.length);
  }

  @Override
  public URL findResource(String name) {
    byte[] bytes = findResourceBytes(name);
    if (bytes == null) {
      return null;
    }
    return makeURL(name);
  }

  public InputStream findResourceAsStream(String name) {
    byte[] bytes = findResourceBytes(name);
    return (bytes == null) ? null : new ByteArrayInputStream(bytes);
  }

  // - Private -------------------------------------------------------------------------------------

  private byte[] findResourceBytes(String name) {
    return entries.get(name);
  }

  private URL makeURL(final String name) {
    try {
      // Loader id 3 and the name "META-INF/MANIFEST.MF" give "zipcl:3/META-INF/MANIFEST.MF".
      return new URL(null, "zipcl:" + id + "/" + name, new URLStreamHandler() {
        protected URLConnection openConnection(URL u) throws IOException {
          return new URLConnection(u) {
            @Override
            public void connect() throws IOException {
            }

            @Override
            public InputStream getInputStream() throws IOException {
              return findResourceAsStream(name);
            }

            @Override
            public int getContentLength() {
              byte[] bytes = findResourceBytes(name);
              return (bytes == null) ? -1 : bytes.length;
            }
          };
        }
      });
    } catch (MalformedURLException e) {
      throw new RuntimeException(e);
    }
  }

}
