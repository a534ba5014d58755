/*
 * Maps keys made of a JRebel version and a Java path to bootstrap paths. The map is loaded from a
 * text file in the bootstrap cache directory when the cache is constructed, and the whole file is
 * rewritten after every put. Lookups use only the in-memory HashMap, so later changes to the file
 * are not seen. Nothing here synchronizes access.
 */
package org.zeroturnaround.jrebel.client.bootstrap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.bundled.org.apache.commons.io.IOUtils;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class BootstrapCache {
    private static final Log log = JRebelClientAdapter.getInstance().getLogger(BootstrapCache.class);

  private static final String BOOTSTRAP_MAP_FILE = "bootstrap-cache.map";

  private final JRebel jrebel;
  private final Map<BootstrapKey, String> bootstrapMap;

  public BootstrapCache(JRebel jrebel) {
    this.jrebel = jrebel;
    // The file is read only once, here; a missing file yields an empty map.
    this.bootstrapMap = load(jrebel);
  }

  /** Check if cache contains element **/
  public boolean containsKey(BootstrapKey key) {
    return bootstrapMap.containsKey(key);
  }

  public String get(BootstrapKey key) {
    return bootstrapMap.get(key);
  }

  /**
   * Every put rewrites the whole file. A failed write is only logged, and the entry stays in
   * memory.
   */
  public void put(BootstrapKey key, String pathToBootstrap) {
    bootstrapMap.put(key, pathToBootstrap);
    save(jrebel, bootstrapMap);
  }

  private static Map<BootstrapKey, String> load(JRebel jrebel) {
    File bootstrapDir = jrebel.getBootstrapCacheDir();
    File bootstrapMapFile = new File(bootstrapDir, BOOTSTRAP_MAP_FILE);
    Map<BootstrapKey, String> bootstrapMap = new HashMap<BootstrapKey, String>();

    if (bootstrapMapFile.exists()) {
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(bootstrapMapFile)));
        String line = reader.readLine();
        while (line != null) {
          // Fields are taken by position: version, Java path, then bootstrap path. Any read or
          // parse error is logged and stops loading, and the entries read so far are kept.
          String[] split = line.split("=");
          String jrebelVersion = split[0];
          String pathToJava = split[1];
          String bootstrapPath = split[2];
          BootstrapKey bootstrapKey = new BootstrapKey(jrebelVersion, pathToJava);
          bootstrapMap.put(bootstrapKey, bootstrapPath);
          line = reader.readLine();
        }
      } catch (Exception e) {
        log.error(e);
      } finally {
        IOUtils.closeQuietly(reader);
      }
    }
    return bootstrapMap;
  }

  private static void save(JRebel jrebel, Map<BootstrapKey, String> bootstrapMap) {
    File bootstrapDir = jrebel.getBootstrapCacheDir();
    File bootstrapMapFile = new File(bootstrapDir, BOOTSTRAP_MAP_FILE);
    PrintWriter writer = null;
    try {
      if (!bootstrapDir.exists()) {
        bootstrapDir.mkdirs();
      }
      // PrintWriter truncates any existing file. Each line is the key's string form, "=", and the
      // path, so whether load can read it back depends on the key's toString.
      writer = new PrintWriter(bootstrapMapFile);
      for (Map.Entry<BootstrapKey, String> entry : bootstrapMap.entrySet()) {
        writer.println(entry.getKey() + "=" + entry.getValue());
      }
    } catch (Exception e) {
        log.error(e);
    } finally {
      if (writer != null) {
        try {
          writer.close();
        } catch (Exception e) {}
      }
    }
  }

}
