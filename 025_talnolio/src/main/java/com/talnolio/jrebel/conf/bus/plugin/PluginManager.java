package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.jrebel.conf.util.RebelUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The plugins embedded in the installation's jrebel.jar (none without the jar), read once.
 */
public final class PluginManager {

  private static Collection<PluginInfo> plugins;

  private PluginManager() {
  }

  public static synchronized Collection<PluginInfo> getAllPlugins() {
    if (plugins == null) {
      File jar = RebelUtil.getJRebelJar();
      plugins = jar.isFile() ? PluginUtil.readAllInfos(jar) : Collections.<PluginInfo>emptyList();
    }
    return plugins;
  }

  /** The ids of the plugins that are on in a fresh installation. */
  public static List<String> getEnabledByDefault() {
    List<String> ids = new ArrayList<String>();
    for (PluginInfo info : getAllPlugins()) {
      if (info.isEnabledByDefault()) {
        ids.add(info.getId());
      }
    }
    return ids;
  }
}
