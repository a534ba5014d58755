/*
 * Reads a serialized collection of plugin infos from a cache file beside the given jar, returning
 * null whenever reading fails.
 */
package com.talnolio.javarebel.idea.plugin.settings.plugin;

import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

public class PluginCache {

  private static final String PLUGININFO_FILE = "jrebel.plugininfo";

  public static Collection<PluginInfo> loadAllInfos(File jrebelJar) {
    // If the jar path has no parent, the file is resolved against the working directory.
    File plugininfoFile = new File(jrebelJar.getParent(), PLUGININFO_FILE);

    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(plugininfoFile)));
      Object obj = in.readObject();
      // If the stored object is not a Collection, the cast throws and the method returns null.
      return (Collection) obj;
    } catch (Exception e) {
      // any failure to read the cache file yields null
      return null;
    } finally {
      // Close failures are only logged, so the returned value stands.
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        RebelLog.error(e);
      }
    }
  }
}
