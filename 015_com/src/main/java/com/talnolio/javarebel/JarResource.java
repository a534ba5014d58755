/*
 * One entry of a jar opened by a JarResourceSource. Its bytes are read through the source's
 * JarFile, and its URL is built from the source's jar URL.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

class JarResource implements Resource {

  private final JarEntry jarEntry;

  private final String entryName;

  final JarResourceSource jarSource;

  JarResource(JarResourceSource jarSource, JarEntry jarEntry, String entryName) {
    this.jarSource = jarSource;
    this.jarEntry = jarEntry;
    this.entryName = entryName;
  }

  @Override
    public byte[] getBytes() {
      try {
        InputStream is = this.jarSource.jarFile.getInputStream(this.jarEntry);
        // On IOException the error is logged and null is returned instead of bytes.
        return IoUtil.getBytesAndClose(is);
      } catch (IOException e) {
        LoggerFactory.getInstance().error(e);
        return null;
      }
    }

  @Override
    public long lastModified() {
      // Returns -1 for every entry, so no entry timestamp is reported.
      return -1;
    }

  @Override
    public URL toURL() {
      try {
        // The entry name resolves against the jar:...!/ base, so "a/B.class" becomes
        // jar:file:/p/x.jar!/a/B.class.
        return new URL(this.jarSource.jarUrl, entryName);
      } catch (MalformedURLException e) {
        throw ClassPathUtils.logAndRethrow(e);
      }
    }
}
