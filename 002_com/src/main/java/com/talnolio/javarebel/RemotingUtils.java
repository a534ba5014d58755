/*
 * Caches whether the remoting plugin is enabled, and checks that a file path stays under a root
 * directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.nio.file.Path;

public class RemotingUtils {
  private final static String PLUGIN_NAME = "remoting_plugin";
  private static Boolean pluginEnabled = null;

  public synchronized static boolean isPluginEnabled() {
    if (pluginEnabled == null) {
      // The first answer is kept for the rest of the run; synchronized stops two threads from both
      // filling the cache.
      pluginEnabled = PluginManager.isPluginEnabled(PLUGIN_NAME);
    }
    return pluginEnabled;
  }

  public static void verifyPath(File path, File rootPath) {
    // Normalizing first removes ".." segments. For example, /root/a/../../etc becomes /etc, which
    // fails the element-by-element prefix check against /root.
    Path normPath = path.toPath().normalize();
    if (!normPath.startsWith(rootPath.toPath())) {
      throw new IllegalArgumentException("path mismatch");
    }
  }
}
