/*
 * Exposes one entry of a PluginJar as a Resource. The bytes are read on demand from the owner's
 * open jarFile, and the URL is resolved from the owner's baseUrl plus the entry's relative path.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;

class JarEntryResource2 implements Resource {

  final PluginJar owner;
  private final JarEntry entry;
  private final String relativePath;

  JarEntryResource2(PluginJar owner, JarEntry entry, String relativePath) {
    this.owner = owner;
    this.entry = entry;
    this.relativePath = relativePath;
  }

  public byte[] getBytes() {
    try {
      // A read failure is logged and yields null, so callers of getBytes must handle a null array.
      return RebelFileUtil.readBytesAndClose(owner.jarFile.getInputStream(entry));
    } catch (IOException e) {
      LoggerFactory.getInstance().error(e);
      return null;
    }
  }

  public long lastModified() {
    // -1 reports no modification time for jar entries.
    return -1;
  }

  public URL toURL() {
    try {
      // The relative path is resolved against baseUrl by java.net.URL rules, so the base must end
      // in "/" for the path to be appended rather than replace the last segment. A malformed
      // result goes to RebelUtils.logAndRethrow.
      return new URL(owner.baseUrl, relativePath);
    } catch (MalformedURLException e) {
      throw RebelUtils.logAndRethrow(e);
    }
  }
}
