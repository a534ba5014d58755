/*
 * Runnable that JarEntryPluginScanner submits for each plugin jar inside the rebel jar. It passes
 * the nested jar URL to PluginManager.loadDependentPlugin with the flag set to false, while
 * directory and configured plugins pass true. The owner field is not read by run.
 */
package com.talnolio.javarebel;

import java.net.URL;

class ZipPluginLoadTask implements Runnable {
  final URL url;
  final JarEntryPluginScanner owner;

  ZipPluginLoadTask(JarEntryPluginScanner owner, URL url) {
    this.owner = owner;
    this.url = url;
  }

  public void run() {
    PluginManager.loadDependentPlugin(url, false);
  }
}
