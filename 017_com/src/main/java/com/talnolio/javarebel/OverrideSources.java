/*
 * Builds an override source from the configuration's monitored directories, one directory source
 * per entry, and logs it when LogSettings is enabled. It returns null when getMonitoredDirs gives
 * null, while an empty array still passes an empty list to OverrideSourceFactory.create.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.zeroturnaround.javarebel.ConfigurationFactory;

public final class OverrideSources {
  
  public static OverrideSource findOverrideSource() {
    OverrideSource os = null;

    File[] dirs = ConfigurationFactory.getInstance().getMonitoredDirs();
    if (dirs != null) {
      Collection sourceList = new ArrayList();
      for (int i = 0; i < dirs.length; i++) {
        sourceList.add(DirectorySources.fromDirectory(dirs[i]));
      }

      os = OverrideSourceFactory.create(sourceList);
    }

    if (os != null && LogSettings.isEnabled())
      LogSettings.log("Found override source (\"rebel.dirs\"): " + os);

    return os;
  }

}
