/*
 * Exposes one entry of an open jar as a resource. Its bytes are read on demand from the source's
 * JarFile, and its URL is resolved against the source's jar base URL.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;

class JarEntryResource implements Resource {

  private final JarEntry entry;

  private final String name;

  final JarResourceSource2 source;

  JarEntryResource(JarResourceSource2 source, JarEntry entry, String name) {
    this.source = source;
    this.entry = entry;
    this.name = name;
  }

  public byte[] getBytes() {
    try {
      // Reads the whole entry again on each call. An I/O failure is logged and returns null
      // instead of throwing.
      return StreamUtil.getBytesAndClose(source.jarFile.getInputStream(entry));
    } catch (IOException e) {
      LoggerFactory.getInstance().error(e);
      return null;
    }
  }

  public long lastModified() {
    // -1 reports that no modification time is known.
    return -1;
  }

  public URL toURL() {
    try {
      return new URL(source.baseUrl, name);
    } catch (MalformedURLException e) {
      throw ClassPathUtil.logAndRethrow(e);
    }
  }

}
