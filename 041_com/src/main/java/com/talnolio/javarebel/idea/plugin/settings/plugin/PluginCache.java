package com.talnolio.javarebel.idea.plugin.settings.plugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;

/**
 * Cache for {@link PluginInfo}.
 */
public class PluginCache {

  private static final String PLUGININFO_FILE = "jrebel.plugininfo";

  // - Public --------------------------------------------------------------------------------------
  /**
   * Loads cached plugin info.
   *
   * @param jrebelJar location of jrebel.jar
   *
   * @return {@link Collection} of {@link PluginInfo}, if {@link PluginInfo} cannot be loaded, return
   * null.
   */
  public static Collection<PluginInfo> loadAllInfos(File jrebelJar) {
    File plugininfoFile = new File(jrebelJar.getParent(), PLUGININFO_FILE);
    ObjectInputStream in = null;
    try {
      in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(plugininfoFile)));
      Object obj = in.readObject();
      @SuppressWarnings("unchecked")
      Collection<PluginInfo> infos = (Collection<PluginInfo>) obj;
      return infos;
    } catch (Exception e) {
      return null;
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
      }
    }
  }

}
