/*
 * Runnable that loads one jar found in the plugins directory, passing its URL to
 * PluginManager.loadDependentPlugin with the flag set to true.
 */
package com.talnolio.javarebel;

import java.net.URL;

final class PluginDirTask implements Runnable {
  final URL url;

  PluginDirTask(URL url) {
    this.url = url;
  }

  public void run() {
    PluginManager.loadDependentPlugin(url, true);
  }
}
