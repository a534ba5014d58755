/*
 * Resource source that reads a whole plugin zip into memory at construction, keeps each
 * non-directory entry's bytes by name, and serves lookups from that map. The entry names go to the
 * DependencyCollector once reading succeeds. Found entries are returned as JarResource objects,
 * which read their bytes back through getEntryBytes.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class InMemoryZipSource implements ResourceSource {
  private static final int bufferSize = 8192 + 2;
  private Map<String, byte[]> entries = new HashMap<String, byte[]>();
  private final URL url;

  public InMemoryZipSource(URL plugin, DependencyCollector dependency) throws IOException {
    this.url = plugin;
    // One buffer is reused for every entry; each entry gets its own output stream.
    byte[] buff = new byte[bufferSize];
    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(plugin.openStream()));
    try {
      ZipEntry zipEntry;
      while ((zipEntry = zis.getNextEntry()) != null) {
        // Directory entries are skipped, so only file names become keys; if a name repeats, the
        // later entry's bytes replace the earlier ones.
        if (!zipEntry.isDirectory()) {
          ByteArrayOutputStream os = new ByteArrayOutputStream(bufferSize);
          int r;
          while ((r = zis.read(buff)) != -1) {
            os.write(buff, 0, r);
          }
          entries.put(zipEntry.getName(), os.toByteArray());
        }
        zis.closeEntry();
      }
    } finally {
      // Closing in finally releases the stream even when reading fails, and the IOException still
      // propagates out of the constructor.
      zis.close();
    }
    // Reached only after the whole zip was read without error.
    dependency.collectDependencies(entries.keySet());
  }

  public Resource getLocalResource(String name) {
    // Manifest entries are hidden unless NestedActivityGuard is active: a normal lookup of
    // META-INF/MANIFEST.MF returns null.
    if (name == null || (!NestedActivityGuard.isActive() && name.endsWith("META-INF/MANIFEST.MF"))) {
      return null;
    }
    return entries.containsKey(name) ? new JarResource(this, name) : null;
  }
  
  public Resource[] getLocalResources(String name) {
    return ResourceUtil.asArray(getLocalResource(name));
  }

  public URL getUrl() {
    return url;
  }

  public byte[] getEntryBytes(String name) {
    return entries.get(name);
  }

  /**
   * Sums the stored byte counts in a long, so totals beyond the int range do not overflow.
   */
  public final long totalSize() {
    long totalSize = 0;
    for (byte[] each : entries.values()) {
      totalSize += each.length;
    }
    return totalSize;
  }
}
