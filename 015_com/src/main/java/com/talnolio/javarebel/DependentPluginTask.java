/*
 * Runnable that loads one plugin jar stored inside another jar. It joins the jar URL prefix and
 * the entry name into one URL and loads without forcing enablement.
 */
package com.talnolio.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

class DependentPluginTask implements Runnable {
  
  final String jarUrlPrefix;
  final String entryName;
  
  DependentPluginTask(String jarUrlPrefix, String entryName) {
    this.jarUrlPrefix = jarUrlPrefix;
    this.entryName = entryName;
  }

  @Override
  public void run() {
    try {
      PluginManager.loadDependentPlugin(new URL(jarUrlPrefix + entryName), false);
    } catch (MalformedURLException e) {
      // A malformed URL is logged, and this entry is skipped.
      PluginManager.log.error(null, e);
    }
  }
}
