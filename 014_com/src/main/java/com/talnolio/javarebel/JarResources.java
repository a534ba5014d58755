/*
 * Serves class-path resources from one jar out of a map from entry path to byte array. The
 * constructor opens the jar URL once and iterates its zip entries, handing each one to a
 * JarEntryReader2 that is given this instance. The stream is closed in every case, and I/O
 * failures are logged and rethrown. Lookups answer only from the map. The manifest is hidden
 * unless GuardFacade reports active.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class JarResources implements ResourceSource
{
  private static final int BUFFER_SIZE = 8194;
  Map<String, byte[]> entries = new HashMap<String, byte[]>();

  private final URL url;

  public JarResources(URL jar) {
    this.url = jar;
    InputStream is = null;
    try {
      is = jar.openStream();
      org.zeroturnaround.zip.ZipUtil.iterate(is, new JarEntryReader2(this));
    } catch (IOException ioe) {
      throw RebelJarUtil.logAndRethrow(ioe);
    } finally {
      StreamUtil.closeQuietly(is);
    }
  }

  public Resource getLocalResource(String path)
  {
    if ((path != null) && 
      (!GuardFacade.isActive()) && (path.endsWith("META-INF/MANIFEST.MF"))) {
      return null;
    }if ((path != null) && this.entries.containsKey(path)) {
      return new JarEntryResource(this, path);
    }

    return null;
  }

  public Resource[] getLocalResources(String path)
  {
    return ResourceUtil.asArray(getLocalResource(path));
  }

  public URL getUrl() {
    return this.url;
  }

  public byte[] getEntryBytes(String key)
  {
    return this.entries.get(key);
  }

  /**
   * Adds the lengths of all stored byte arrays; an empty jar gives 0.
   */
  public long totalSize() {
    long total = 0L;
    for (byte[] element : this.entries.values()) {
      total += element.length;
    }
    return total;
  }
}
