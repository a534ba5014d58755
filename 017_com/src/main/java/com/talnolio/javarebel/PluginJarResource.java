/*
 * One entry of a PluginJar presented as a Resource. getBytes reopens the entry from the owner's
 * JarFile on each call and returns null after logging an IOException.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;

import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Resource;

class PluginJarResource implements Resource {
  final PluginJar owner;
  private final JarEntry entry;
  private final String name;

  PluginJarResource(PluginJar parent, JarEntry e, String name) {
    owner = parent;
    entry = e;
    this.name = name;
  }

  public byte[] getBytes() {
    try {
      return RebelFileUtil.readBytesAndClose(PluginJar.getJarFile(owner).getInputStream(entry));
    } catch (IOException ioe) {
      LoggerFactory.getInstance().error(ioe);
      return null;
    }
  }

  public long lastModified() {
    return -1; //we don't know
  }

  public URL toURL() {
    try {
      // The name is resolved against the owner's base URL. For example, jar:file:/p/a.jar!/ with
      // com/X.class gives jar:file:/p/a.jar!/com/X.class.
      return new URL(PluginJar.getBaseUrl(owner), name);
    } catch (MalformedURLException ex) {
      throw RebelJarUtil.logAndRethrow(ex);
    }
  }

}
