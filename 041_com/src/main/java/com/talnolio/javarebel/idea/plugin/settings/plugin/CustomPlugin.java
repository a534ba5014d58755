/*
 * Pairs a plugin jar and its enabled flag with metadata read through PluginUtil.readInfo. getInfo
 * and getLabel see that metadata only after initializeFromFile has succeeded.
 */
package com.talnolio.javarebel.idea.plugin.settings.plugin;

import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

import java.io.File;
import java.io.FileInputStream;

public class CustomPlugin {

  public File file;
  public boolean enabled;
  public PluginInfo info;

  public CustomPlugin(File file, boolean enabled) {
    this.file = file;
    this.enabled = enabled;
  }

  /**
   * Any failure, including a jar that is not a plugin, is logged and reported as false, and info
   * keeps its previous value.
   */
  public boolean initializeFromFile() {
    try {
      info = PluginUtil.readInfo(new FileInputStream(file), file.getName());
      return info != null;
    } catch (Exception e) {
      RebelLog.log(e);
      return false;
    }
  }

  public PluginInfo getInfo() {
    return info;
  }

  /**
   * Prefers the name, then the id, then the file name.
   */
  public String getLabel() {
    if (info != null) {
      String name = info.getName();
      String id = info.getId();
      if (name != null) {
        return name;
      }
      if (id != null) {
        return id;
      }
    }
    return file.getName();
  }

}
