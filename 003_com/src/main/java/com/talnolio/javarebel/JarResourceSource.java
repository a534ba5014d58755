/*
 * Serves resources from a jar held in memory. The constructor reads the whole stream at the URL
 * once through ContentArchiver, passing this instance to the entry handler, and later lookups only
 * consult the entries map.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

public class JarResourceSource implements ResourceSource {

  /**
   * Keys are entry names and values are their byte contents; getEntryBytes returns null for
   * unknown names.
   */
  Map entries = new HashMap(); // <String, byte[]>

  private final URL jarUrl;

  public JarResourceSource(URL url) {
    jarUrl = url;
    try {
      // Any IOException while opening or extracting is rethrown unchecked, so construction either
      // loads the archive or fails.
      ContentArchiver.extract(jarUrl.openStream(), new ArchiveEntryHandler(this));
    }
    catch (IOException e) {
      throw AgentLocator.toUnchecked(e);
    }
  }

  public Resource getLocalResource(String name) {
    // Any name ending in META-INF/MANIFEST.MF is hidden unless InstrumentationRegistry reports
    // resources active; null names give null.
    if (name == null || (!InstrumentationRegistry.isResourceActive() && name.endsWith("META-INF/MANIFEST.MF"))) {
      return null;
    }
    if (entries.containsKey(name)) {
      return new JarLocalResource(this, name);
    }
    return null;
  }

  public Resource[] getLocalResources(String name) {
    Resource res = getLocalResource(name);
    // Returns at most one resource, or null rather than an empty array when nothing matches.
    return (res == null) ? null : new Resource[] {res};
  }

  public URL getUrl() {
    return jarUrl;
  }

  public byte[] getEntryBytes(String entryName) {
    return (byte[]) entries.get(entryName);
  }

}
