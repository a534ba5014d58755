/*
 * Reads a whole zip archive from a URL into memory at construction, keeping a map from entry name
 * to bytes that the other methods read. getLocalResource answers name lookups with a fresh
 * resource object for each call and hides the manifest while monitoring is inactive.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class UrlResourceSource implements ResourceSource {

  private Map entries = new HashMap();

  private final URL url;

  public UrlResourceSource(URL url) {
    this.url = url;

    InputStream jis = null;
    try {
      jis = url.openStream();
      // The whole stream is read here, once; a read failure is logged and rethrown unchecked, and
      // the stream is closed either way.
      ZipWalker.visitLocalFileHeaders(jis, new JarEntryCollector(this));
    } catch(IOException e) {
      throw RebelJarUtil.logAndRethrow(e);
    } finally {
      StreamUtil.closeQuietly(jis);
    }
  }

  public Resource getLocalResource(String name) {
    if(name == null) {
      return null;
    }
    if(!MonitorFacade.isActive() && name.endsWith("META-INF/MANIFEST.MF")) {
      return null;
    }
    if(!entries.containsKey(name)) {
      return null;
    }
    return new JrJarResource(this, name);
  }

  public Resource[] getLocalResources(String name) {
    return ResourceUtil.asArray(getLocalResource(name));
  }

  public URL getUrl() {
    return url;
  }

  public byte[] getBytes(String name) {
    // Returns the array stored in the map itself, or null for an unknown name.
    return (byte[]) entries.get(name);
  }

  /**
   * Sum of the stored entry lengths; an archive without entries gives 0.
   */
  public long totalSize() {
    long size = 0;
    for(Iterator i = entries.values().iterator(); i.hasNext();) {
      byte[] bytes = (byte[]) i.next();
      size += bytes.length;
    }
    return size;
  }

  static Map entriesOf(UrlResourceSource resourceSource) {
    return resourceSource.entries;
  }

}
